/*
 * Runs battles on the real game. Before each case it waits for any earlier spell to finish, puts
 * the game back on the main menu, starts a new game, walks right past the enemy's left edge and
 * then down until contact starts a battle. The cases cover the delayed damage after a cast, the
 * hit effect without a patch pack, the low-MP alert, the last hit that returns to the map, and
 * where each spell movement type draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {

    private GameCanvas game;
    private Actor enemy;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    // 每个测试开新游戏，主角走到敌人身上进入战斗
    @Before
    public void walkIntoEnemy() throws Exception {
        this.game = iApp.gameScreen;
        // 等上一个测试的魔法放完，再回到主菜单
        Phone.waitFor(() -> this.game.spell == null);
        // The state is set directly rather than saved through -7, so no save is written.
        GameCanvas.gameState = 1;
        Phone.choose(0);
        this.enemy = this.game.enemy;
        while (GameCanvas.hero.posX < this.enemy.posX + this.enemy.boxX) {
            Phone.keys(-4);
        }
        // The cap of 200 presses lets the assertion below fail instead of looping forever if
        // contact never happens.
        for (int i = 0; i < 200 && GameCanvas.gameState == 11; ++i) {
            Phone.keys(-2);
        }
        assertEquals(12, GameCanvas.gameState);
    }

    @Test
    public void castCostsManaThenHitsEnemy() throws Exception {
        int mp = GameCanvas.hero.mp;
        int hp = this.enemy.hp;
        // -5 confirms the first spell. The MP is deducted at once, but hp must not change until
        // the animation's last paint calls hit.
        Phone.keys(-5);
        assertEquals(mp - this.game.spell.manaCost, GameCanvas.hero.mp);
        assertEquals(hp, this.enemy.hp);
        Phone.waitFor(() -> this.game.spell == null);
        assertEquals(hp - (GameCanvas.hero.attack - this.enemy.defense), this.enemy.hp);
        assertTrue(GameCanvas.hero.showEffect);
        assertEquals(12, GameCanvas.gameState);
    }

    // 没有补丁包时，命中特效从基础包里找
    @Test
    public void hitEffectWorksWithoutPatchPack() {
        PackedResources patch = GameCanvas.patchPack;
        GameCanvas.patchPack = null;
        try {
            GameCanvas.hero.startEffect(0, 10);
        } finally {
            GameCanvas.patchPack = patch;
        }
        assertTrue(GameCanvas.hero.showEffect);
    }

    @Test
    public void tooLittleManaGivesAlert() throws Exception {
        // 4 MP is below this spell's cost, so casting must only show an alert.
        GameCanvas.hero.mp = 4;
        Phone.keys(-5);
        assertEquals("MP 不足", Phone.alert());
        assertEquals(4, GameCanvas.hero.mp);
        assertNull(this.game.spell);
    }

    @Test
    public void lastHitReturnsToMapWithEnemyGone() throws Exception {
        // With 1 hp, any hit that deals damage ends the battle.
        this.enemy.hp = 1;
        Phone.keys(-5);
        Phone.waitFor(() -> GameCanvas.gameState == 11);
        assertFalse(this.enemy.enabled);
        assertTrue(GameCanvas.hero.showEmote);
    }

    // 画 n 次后，精灵中心 (x + 8, y + 8) 处是否有颜色（精灵帧为 16x16）
    private static boolean drawnAt(SpellData spell, int paints, int x, int y) {
        Image screen = null;
        for (int i = 0; i < paints; ++i) {
            // A new image is made before each paint, so the earlier paints only advance the
            // animation and only the last paint's pixels are checked.
            screen = Image.createImage(iApp.screenWidth, iApp.screenHeight);
            spell.paint(screen.getGraphics());
        }
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x + 8, y + 8, 1, 1);
        // A freshly created mutable MIDP image is white, so any pixel that is not white shows that
        // something was drawn.
        return (pixel[0] & 0xFFFFFF) != 0xFFFFFF;
    }

    @Test
    public void eachMoveTypeDrawsWhereSpellDataSays() {
        int y = Actor.baseY + GameCanvas.hero.height / 2;
        // 0：每一步向左移动 (rightX - leftX) / stepCount
        SpellData flying = new SpellData("/spell0");
        assertTrue(drawnAt(flying, 2, Actor.rightX - (Actor.rightX - Actor.leftX) / flying.stepCount, y));
        // 1：移动 stepCount 步后切换到状态 1，停在敌人位置
        SpellData stopping = new SpellData("/spell1");
        assertTrue(drawnAt(stopping, stopping.stepCount + 2, Actor.leftX, Actor.baseY));
        assertEquals(1, stopping.sprite.getState());
        // 2：直接画在 targetPosition 0（敌人）处
        assertTrue(drawnAt(new SpellData("/spell2"), 1, Actor.leftX, y));
        assertFalse(drawnAt(new SpellData("/spell2"), 1, Actor.rightX, y));
    }
}
