/*
 * Checks walking, view scrolling and save/continue on the real game. Each case starts from the
 * main menu; if the previous case left the hero on the map, -7 saves and goes back to the menu
 * first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    // 每个测试从主菜单开新游戏，主角站在地图左上角
    @Before
    public void newGame() {
        if (GameCanvas.gameState == 11) {
            Phone.keys(-7);
        }
        Phone.choose(0);
        assertEquals(11, GameCanvas.gameState);
    }

    // 键只在行首匹配：前面的 HE= 或说明里的 MP 不会被当成 E 或 MP
    @Test
    public void recordKeysMatchOnlyAtLineStart() {
        // A key matches only at the start of a line, so "HE=" and an "MP" inside a description are
        // skipped.
        assertEquals("5", Actor.findValue("HE=24\r\nE=5\r\n", "E"));
        assertEquals(5, SpellData.getIntProperty("ME=消耗 MP\r\nSH=3\r\nMP=5\r\n", "MP", 10));
    }

    @Test
    public void walkingMovesByStepAndStopsAtMapEdge() {
        Phone.keys(-4);
        // One press of right moves the hero by exactly stepSize. The next steps check that both
        // down codes move down, then that moves past the edges stop at 0.
        assertEquals(GameCanvas.hero.stepSize, GameCanvas.hero.posX);
        Phone.keys(56, 56);
        assertEquals(2 * GameCanvas.hero.stepSize, GameCanvas.hero.posY);
        Phone.keys(-3, 52);
        assertEquals(0, GameCanvas.hero.posX);
        Phone.keys(-1, -1, -1);
        assertEquals(0, GameCanvas.hero.posY);
    }

    @Test
    public void viewScrollsOnceHeroPassesMiddle() throws Exception {
        TileMap view = iApp.gameScreen.tileMap;
        // Example: a 240 px screen and an 8 px step take 15 presses, putting posX at 120, where
        // pos minus half the screen is still 0.
        for (int i = 0; i < iApp.screenWidth / 2 / GameCanvas.hero.stepSize; ++i) {
            Phone.keys(-4);
        }
        // The sleep gives the game thread time to paint, so scrollTo has run before offsetX is
        // checked.
        Thread.sleep(300);
        assertEquals(0, view.offsetX);
        Phone.keys(-4);
        Phone.waitFor(() -> view.offsetX == -GameCanvas.hero.stepSize);
    }

    @Test
    public void continueBringsHeroBackToSavedPlace() throws Exception {
        // Right, right, down saves (2 * stepSize, stepSize); continue must restore that position
        // and still allow walking back to the edge.
        Phone.keys(-4, -4, -2);
        Phone.keys(-7);
        assertEquals(1, GameCanvas.gameState);
        Phone.choose(1);
        assertEquals(11, GameCanvas.gameState);
        assertEquals(2 * GameCanvas.hero.stepSize, GameCanvas.hero.posX);
        assertEquals(GameCanvas.hero.stepSize, GameCanvas.hero.posY);
        Phone.keys(-3, -3, -3);
        assertEquals(0, GameCanvas.hero.posX);
    }
}
