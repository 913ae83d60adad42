/*
 * Checks start-up and menu navigation on the real game: the packs, the music and the main menu
 * after loading, key wrap-around in the menu, a two-column grid, and continue without a save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    @Test
    public void startShowsMenuWithPacksAndMusic() throws Exception {
        assertEquals(1, GameCanvas.gameState);
        assertNotNull(GameCanvas.basePack.getString("/hero"));
        assertNotNull(GameCanvas.patchPack.loadImage("/effect.png"));
        Phone.waitFor(() -> GameCanvas.music.player.getState() == Player.STARTED);
    }

    @Test
    public void menuKeysMoveAndWrap() {
        ScrollGrid menu = iApp.gameScreen.menu;
        // reset puts the selection back on the first item, so the counts below start from 0.
        menu.reset();
        // -2 and 56 (KEY_NUM8) both move down: 0 to 2. Two more downs give 3 and then wrap to 0;
        // 50 (KEY_NUM2) moves up from 0 and wraps to 3.
        Phone.keys(-2, 56);
        assertEquals(2, menu.getSelected());
        Phone.keys(-2, -2);
        assertEquals(0, menu.getSelected());
        Phone.keys(50);
        assertEquals(3, menu.getSelected());
        Phone.keys(-1);
        assertEquals(2, menu.getSelected());
    }

    // 两列、5 项（3 行）、可见 4 行的居中网格：向右走完每一项再回到第一项，向上、向左回到最后一项，最后一行缺一格也能画
    @Test
    public void twoColumnGridReachesEveryItemAndPaints() {
        ScrollGrid grid = new ScrollGrid(null, new String[] { "a", "b", "c", "d", "e" }, 0, 0, 4, 2, 60);
        grid.align = 1;
        for (int i = 0; i < 5; ++i) {
            // Five moves right from item 0 pass through items 1 to 4 and wrap back to 0.
            grid.handleKey(-4);
        }
        assertEquals(0, grid.getSelected());
        grid.handleKey(-1);
        assertEquals(4, grid.getSelected());
        // All 3 rows fit in 4 visible rows, so jumping to the last item leaves firstRow at 0.
        assertEquals(0, grid.firstRow);
        grid.reset();
        grid.handleKey(-3);
        assertEquals(4, grid.getSelected());
        assertEquals(0, grid.firstRow);
        // The last row has only item "e" in its first column; this paint must finish without an
        // error.
        grid.paint(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void fireOnContinueWithoutSaveGivesAlert() throws Exception {
        Phone.choose(1);
        assertEquals("没有存档", Phone.alert());
        assertEquals(1, GameCanvas.gameState);
    }
}
