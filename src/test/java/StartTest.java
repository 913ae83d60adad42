import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
        menu.reset();
        Phone.keys(-2, 56);
        assertEquals(2, menu.getSelected());
        Phone.keys(-2, -2);
        assertEquals(0, menu.getSelected());
        Phone.keys(50);
        assertEquals(3, menu.getSelected());
        Phone.keys(-1);
        assertEquals(2, menu.getSelected());
    }

    @Test
    public void fireOnContinueWithoutSaveGivesAlert() throws Exception {
        Phone.choose(1);
        assertEquals("没有存档", Phone.alert());
        assertEquals(1, GameCanvas.gameState);
    }
}
