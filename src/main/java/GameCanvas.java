/*
 * Runs the game: a thread started on first display loads the two resource packs, the tile sheet,
 * font and music, builds the main menu, then repaints about every 50 ms until iApp.instance
 * becomes null. The static gameState decides both what paint draws and where keyPressed sends
 * keys: 1 main menu, 11 walking on the map, 12 battle. Confirmed menu choices come back through
 * onGridChange, which opens the map, restores a saved position, starts a notice download (reported
 * through onDownload) or exits. In battle a spell is advanced only by paint: each paint counts one
 * frame, and after animFrames paints hit applies the damage. Other classes and the tests read and
 * set the static fields directly.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布：游戏线程、主菜单、地图行走、战斗与公告下载都在这里调度
public final class GameCanvas extends Canvas implements Runnable {

    public static MusicPlayer music;
    // 基础资源包与补丁资源包
    public static PackedResources basePack;
    public static PackedResources patchPack;
    // 魔法数据读取的资源包
    public static PackedResources resources;
    // 主角
    public static Actor hero;
    // 地图瓦片图
    public static Image tileSheet;
    public static Font font;
    // 菜单提示文字的描边颜色
    public static int hintColor = 0xFFFFFF;
    // 游戏状态：0=加载，1=主菜单，11=地图行走，12=战斗
    public static int gameState;
    public static boolean hideEffects = false;
    // 每一帧累加到角色计时 elapsed 上的值
    public static int frameTime = 1;

    /**
     * Created only once, so showing the canvas again after an alert does not start a second game
     * loop.
     */
    private Thread thread;
    ScrollGrid menu;
    /**
     * Rebuilt by every startBattle from the first three spell records; its item index i stands for
     * the record "/spell" + i.
     */
    ScrollGrid spellMenu;
    /**
     * Recreated by every openMap; after defeat enabled is false, which hides it on the map.
     */
    Actor enemy;
    // 地图数据 [列][行]
    byte[][] map;
    TileMap tileMap;
    // 正在播放的魔法及其已播放的帧数
    SpellData spell;
    /**
     * Counts paints since the spell was cast; cast sets it to 0 and paint compares it with
     * animFrames.
     */
    int spellTick;
    /**
     * Replaced by every notice request; onDownload reads the finished text from whichever one is
     * stored here.
     */
    Downloader downloader;
    // 公告下载进度，-1 表示没有下载
    int progress = -1;

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    // 画布第一次显示时启动游戏线程
    protected final void showNotify() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    // 游戏线程：加载资源后循环刷新画面，直到程序退出
    public final void run() {
        GameCanvas.basePack = new PackedResources("/base.pak");
        GameCanvas.patchPack = new PackedResources("/patch.pak");
        // Spell names, hints and MP costs are read from this field, which points at the base pack.
        GameCanvas.resources = GameCanvas.basePack;
        GameCanvas.tileSheet = GameCanvas.basePack.loadImage("/tiles.png");
        GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameCanvas.music = new MusicPlayer("/music.mid", "audio/midi");
        GameCanvas.music.start();
        this.menu = new ScrollGrid(null, new String[] { "新游戏", "继续", "公告", "退出" }, 0, 0, 4, 1, 80);
        // Menu confirmations come back to onGridChange on this canvas.
        this.menu.setListener(this);
        this.menu.centerX();
        this.menu.centerY();
        // Set only after everything above is loaded. The test helper waits for state 1, so it can
        // rely on the packs, music and menu being ready.
        GameCanvas.gameState = 1;
        // The loop ends once the application clears iApp.instance on exit.
        while (iApp.instance != null) {
            this.repaint();
            // serviceRepaints blocks until paint has finished, so each loop does at most one
            // paint. Spell animations therefore last animFrames paints of at least 50 ms each.
            this.serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        // The whole screen is cleared to black before every state draws, so nothing from the
        // previous frame is left.
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (GameCanvas.gameState == 1) {
            this.menu.paint(g);
            // progress is at least 0 only while a notice download is running. The percentage is
            // drawn just below the menu.
            if (this.progress >= 0) {
                GameCanvas.drawText(g, "公告 " + this.progress + "%", this.menu.x, this.menu.y + this.menu.getHeight(), 0xFFFFFF, 0);
            }
        } else if (GameCanvas.gameState == 11) {
            // 视图跟随主角，地图先滚动再绘制
            int viewX = GameCanvas.viewOffset(GameCanvas.hero.posX, iApp.screenWidth, this.map.length * 16);
            int viewY = GameCanvas.viewOffset(GameCanvas.hero.posY, iApp.screenHeight, this.map[0].length * 16);
            this.tileMap.scrollTo(this.map, viewX, viewY);
            this.tileMap.paint(g);
            g.setColor(0);
            if (this.enemy.enabled) {
                this.enemy.drawAtPosition(g, viewX, viewY);
            }
            GameCanvas.hero.drawAtPosition(g, viewX, viewY);
        } else if (GameCanvas.gameState == 12) {
            this.enemy.drawSide(g, 0, 0);
            GameCanvas.hero.drawSide(g, 0, 0);
            GameCanvas.drawText(g, this.enemy.name + " HP " + this.enemy.hp, Actor.leftX, Actor.baseY - 30, 0xFFFFFF, 0);
            GameCanvas.drawText(g, "MP " + GameCanvas.hero.mp, Actor.rightX - 20, Actor.baseY - 30, 0xFFFFFF, 0);
            // The spell menu is replaced by the animation while a spell plays; keyPressed also
            // ignores battle keys until hit clears spell.
            if (this.spell == null) {
                this.spellMenu.paint(g);
            } else {
                this.spell.paint(g);
                // Example: with animFrames 20, hit runs on the 20th paint after cast, because
                // spellTick counts up from 0. hit clears spell, so the next paint shows the menu
                // again.
                if (++this.spellTick >= this.spell.animFrames) {
                    this.hit();
                }
            }
        }
    }

    // 视图偏移：主角走过屏幕中线后地图随之滚动，到地图边缘停止
    static final int viewOffset(int pos, int screen, int size) {
        // Example with a 240 px wide screen and a 640 px map: pos 100 gives max(0, min(-20, 400))
        // = 0, so there is no scroll; pos 200 gives -80; pos 600 is clamped to -400. A map
        // narrower than the screen makes size - screen negative, so the result is always 0.
        return -Math.max(0, Math.min(pos - screen / 2, size - screen));
    }

    protected final void keyPressed(int keyCode) {
        if (GameCanvas.gameState == 1) {
            this.menu.handleKey(keyCode);
        } else if (GameCanvas.gameState == 11) {
            // Key -7 saves the position and returns to the main menu instead of moving.
            if (keyCode == -7) {
                this.save();
                return;
            }
            // Directions are 1 up, 2 right, 3 down, 4 left, each reached by a negative raw code or
            // its number key. Any other key leaves dir at 0, which is still passed on, so the
            // contact check below runs after every key.
            int dir = 0;
            switch (keyCode) {
                case -1:
                case Canvas.KEY_NUM2:
                    dir = 1;
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    dir = 2;
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    dir = 3;
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    dir = 4;
                    break;
            }
            GameCanvas.hero.setDirection(dir);
            // The hero's top-left corner stays within 0 to the map's pixel size minus the hero's
            // size. Example: 20 columns and a 16 px wide hero give a largest posX of 304.
            GameCanvas.hero.moveLimited(dir, 0, 0, this.map.length * 16 - GameCanvas.hero.width, this.map[0].length * 16 - GameCanvas.hero.height);
            // 主角碰到敌人时开始战斗
            if (this.enemy.contains(GameCanvas.hero.posX, GameCanvas.hero.posY)) {
                this.startBattle();
            }
        } else if (GameCanvas.gameState == 12 && this.spell == null) {
            this.spellMenu.handleKey(keyCode);
        }
    }

    // 菜单确认选择
    public final void onGridChange(ScrollGrid grid, int index, int selected) {
        // A confirmed spell item i casts the record "/spell" + i, the same record that supplied
        // its name in startBattle.
        if (grid == this.spellMenu) {
            this.cast("/spell" + selected);
        } else if (selected == 0) {
            this.openMap(0, 0);
        } else if (selected == 1) {
            SaveStore store = new SaveStore();
            store.open("save");
            // save writes only one entry, in the form "x,y,", and it is read back here as record
            // 1.
            String saved = store.readString(1);
            store.close();
            // Without a save the game stays on the main menu with state 1 and only shows an alert.
            if (saved == null) {
                iApp.showAlert("继续", "没有存档", null, AlertType.INFO);
                return;
            }
            // Example: "32,16," gives token 1 "32" and token 2 "16", so the hero starts at (32,
            // 16). A token that is not a number becomes 0 through parseInt.
            this.openMap(GameCanvas.parseInt(GameCanvas.getToken(saved, 1, ",")), GameCanvas.parseInt(GameCanvas.getToken(saved, 2, ",")));
        } else if (selected == 2) {
            this.downloader = new Downloader();
            this.downloader.setListener(this);
            // The URL comes from the application property Notice-URL; progress and the result
            // arrive later through onDownload.
            this.downloader.startFetch(iApp.instance.getAppProperty("Notice-URL"));
        } else if (selected == 3) {
            iApp.exitApp();
        }
    }

    // 打开地图，主角站在 (x, y)
    private void openMap(int x, int y) {
        // A fresh hero is built every time, so a continued game gets the same start values as a
        // new one; only the position is taken from the save.
        GameCanvas.hero = new Actor("/hero", 0);
        GameCanvas.hero.emotes = GameCanvas.loadFrames(GameCanvas.basePack, "/emote.png", 0, 16, 16);
        // The step origin is set to the same point as the position.
        GameCanvas.hero.posX = GameCanvas.hero.stepX = x;
        GameCanvas.hero.posY = GameCanvas.hero.stepY = y;
        // 地图条目：列数、行数、敌人所在列、行，然后逐行的瓦片编号
        byte[] entry = GameCanvas.basePack.readEntry("/map");
        this.map = new byte[entry[0]][entry[1]];
        for (int row = 0; row < entry[1]; ++row) {
            for (int col = 0; col < entry[0]; ++col) {
                // Example: with 20 columns, row 2 and column 3 come from entry[4 + 2 * 20 + 3] =
                // entry[47].
                this.map[col][row] = entry[4 + row * entry[0] + col];
            }
        }
        this.enemy = new Actor("/enemy", 1);
        // The enemy's column and row are tile numbers, converted here to pixels at 16 px per tile.
        this.enemy.posX = entry[2] * 16;
        this.enemy.posY = entry[3] * 16;
        this.tileMap = new TileMap(16, 16);
        // The first drawing uses the same viewOffset that paint uses, so the first frame on the
        // map does not jump.
        this.tileMap.drawMap(this.map, GameCanvas.viewOffset(x, iApp.screenWidth, entry[0] * 16), GameCanvas.viewOffset(y, iApp.screenHeight, entry[1] * 16));
        // The state changes only after the map, enemy and tile map all exist, because paint and
        // keyPressed read them as soon as the state is 11.
        GameCanvas.gameState = 11;
    }

    // 保存主角在地图上的位置并回到主菜单
    private void save() {
        // The old store is deleted first, so the store holds just this one entry, which continue
        // reads as record 1.
        SaveStore.deleteStore("save");
        SaveStore store = new SaveStore();
        store.open("save");
        // The trailing comma matches the format that getToken splits on in continue.
        store.addString(GameCanvas.hero.posX + "," + GameCanvas.hero.posY + ",");
        store.close();
        // Focus returns to the main menu before the state changes back to 1, so the next key goes
        // to the menu.
        this.menu.requestFocus();
        GameCanvas.gameState = 1;
    }

    // 进入战斗：敌人在左，主角在右，下方是魔法菜单
    private void startBattle() {
        this.enemy.type = 0;
        GameCanvas.hero.type = 1;
        String[] names = new String[3];
        String[] hints = new String[3];
        for (int i = 0; i < 3; ++i) {
            // A record without an NM or ME line shows "X" in the menu.
            String record = GameCanvas.resources.getString("/spell" + i);
            names[i] = SpellData.getStringProperty(record, "NM", "X");
            hints[i] = SpellData.getStringProperty(record, "ME", "X");
        }
        // The menu is placed 236 px down and holds three spells; hints holds the matching
        // descriptions.
        this.spellMenu = new ScrollGrid(null, names, 0, 236, 3, 1, 120);
        this.spellMenu.hints = hints;
        this.spellMenu.centerX();
        GameCanvas.gameState = 12;
    }

    // 施放魔法：MP 不足时提示，否则扣除 MP 并播放魔法动画
    private void cast(String name) {
        // The cost checked here is the record's MP value, with 10 if the line is missing. Example:
        // with mp 4 and MP=5 the alert shows, mp stays at 4 and spell stays null.
        if (GameCanvas.hero.mp < SpellData.getIntProperty(GameCanvas.resources.getString(name), "MP", 10)) {
            iApp.showAlert("魔法", "MP 不足", null, AlertType.WARNING);
            return;
        }
        this.spell = new SpellData(name);
        GameCanvas.hero.mp -= this.spell.manaCost;
        // Reset so the new animation counts its frames from zero in paint.
        this.spellTick = 0;
    }

    // 魔法动画结束：敌人受到伤害并震动，显示主角的命中特效；敌人 HP 为 0 时回到地图
    private void hit() {
        // Example: attack 12 against defense 5 takes 7 hp, so 20 becomes 13.
        this.enemy.hp -= GameCanvas.hero.attack - this.enemy.defense;
        this.enemy.shake(this.spell.shake);
        GameCanvas.hero.startEffect(0, 10);
        // spell is cleared before the defeat check, so the spell menu and battle keys work again
        // on the next frame.
        this.spell = null;
        if (this.enemy.hp <= 0) {
            // A disabled enemy is no longer drawn on the map.
            this.enemy.enabled = false;
            GameCanvas.hero.clearEffect();
            GameCanvas.gameState = 11;
            GameCanvas.hero.playEmote(0);
        }
    }

    // 下载通知：0=开始，2=进度（value 为百分比），1=完成，3=失败（同一次下载可能通知多次，只提示一次）
    public final void onDownload(int status, int value) {
        if (status == 0 || status == 2) {
            this.progress = value;
        } else if (this.progress >= 0) {
            this.progress = -1;
            iApp.showAlert("公告", status == 1 ? this.downloader.getText() : "下载失败", null, status == 1 ? AlertType.INFO : AlertType.ERROR);
        }
    }

    // 文字转整数，不是数字时为 0
    public static final int parseInt(String s) {
        try {
            // A null string makes trim throw, and that is caught too, so null also gives 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // 取字符串按分隔符切开后的第 n 段（从 1 开始）
    public static final String getToken(String s, int n, String sep) {
        int start = 0;
        for (int i = 1; i < n; ++i) {
            // Each pass moves start to just past the next separator. Example: for "32,16," with n
            // = 2, one pass sets start to 2 + 1 = 3; the next comma is at 5, giving "16".
            start = s.indexOf(sep, start) + sep.length();
        }
        int end = s.indexOf(sep, start);
        // With no later separator the rest of the string is returned, so the last token needs no
        // trailing separator.
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    // 把图像按 w x h 逐行切成帧
    public static final Image[] loadFrames(PackedResources pack, String image, int transform, int w, int h) {
        Image img = pack.loadImage(image);
        // Frames run left to right, then top to bottom; pixels beyond whole frames are dropped.
        // Example: a 48x32 image cut into 16x16 frames gives 3 columns and 6 frames, and frame 4
        // starts at (16, 16).
        int cols = img.getWidth() / w;
        Image[] frames = new Image[cols * (img.getHeight() / h)];
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = Image.createImage(img, i % cols * w, i / cols * h, w, h, transform);
        }
        return frames;
    }

    public static final void drawImage(Graphics g, Image image, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // 大端序读取 4 字节整数
    public static final int readInt(byte[] b) {
        // Each byte is masked with 0xFF so a negative byte does not fill the higher bits. Example:
        // bytes 00 00 01 02 give 258.
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }

    public static final String readString(byte[] b, int offset, int length) {
        try {
            return new String(b, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static final byte[] subBytes(byte[] b, int start, int length) {
        byte[] part = new byte[length];
        // A start or length outside b makes System.arraycopy throw.
        System.arraycopy(b, start, part, 0, length);
        return part;
    }

    // 绘制带边框的面板
    public static final void drawPanel(Graphics g, int x, int y, int w, int h, boolean filled) {
        if (filled) {
            g.setColor(0x202050);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0xCCCCCC);
        // drawRect covers w + 1 by h + 1 pixels, so drawing with w - 1 and h - 1 keeps the border
        // inside the w by h area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // 绘制带描边的文字
    public static final void drawText(Graphics g, String text, int x, int y, int color, int outlineColor) {
        g.setColor(outlineColor);
        // The four copies in outlineColor, each one pixel off to a side, are drawn first, so the
        // main text drawn last sits on top of them.
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final int textWidth(String text) {
        // font is set only in run, so this throws NullPointerException if called before loading.
        return GameCanvas.font.stringWidth(text);
    }

    // 确认键：FIRE 键、游戏动作 FIRE 与数字键 5
    public static final boolean isNavKey(int key) {
        return key == -5 || key == Canvas.FIRE || key == Canvas.KEY_NUM5;
    }
}
