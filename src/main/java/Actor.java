/*
 * Builds a character from a key=value text record in a resource pack, then draws and moves it. The
 * constructor reads stats, sprite size, collision box and file names through findValue and its
 * typed wrappers, loads the sprite strip, drops the text and calls reset. drawSide paints the
 * character at a fixed left or right stand point with a shadow and a decaying shake, while
 * drawAtPosition paints it at its own map position, facing dir. The elapsed counter is shared:
 * drawing advances it, and startEffect and playEmote zero it, so it times effects, emotes and
 * frame stepping together.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {

    public static int leftX = 40; //左立足点 绘制的时候使用的是frame的左上角点
    public static int rightX = 200; //右立足点

    /**
     * Computed once at class load from iApp.screenHeight, so a later change to the screen height
     * doesn't move it.
     */
    public static int baseY = 80 + (iApp.screenHeight - 220) / 2; //底线

    String name;
    int level;//等级
    int exp;//经验
    int moveSpeed;//移动速度
    int hp;//血
    int mp;//魔法值
    int xpReward;//奖励经验
    int maxExp;//升级经验
    int attack;//攻击力
    int defense;//防御
    /**
     * Only the value 1 is tested: it selects frame row 1 and the right stand point, while any
     * other value draws on the left with frame row 3.
     */
    int type;//绘制站位，1 为右侧

    /**
     * Holds the record text only while the constructor parses it.
     */
    private String record;//保存角色的信息
    int frameCount;//桢数
    int actionType;//动作类型
    int width;//帧宽
    int height;//帧高
    String imageFile;//动作文件
    String effectFile;//特效文件
    String soundFile;//动作音效
    boolean useTimer;

    int side;//所属阵营

    boolean enabled; //是否有效
    boolean active;
    public boolean airborne;
    String tag;
    // 图内的坐标
    int posX;
    int posY;
    int frame;
    byte dir;
    /**
     * Row-major strip with frameCount frames per row; drawSide uses rows 1 and 3, drawAtPosition
     * uses row dir-1.
     */
    Image[] frames;
    /**
     * Collision and shadow box, relative to the frame's top-left corner, read from the FR list.
     */
    int boxX;
    int boxY;
    int boxW;
    int boxH;
    /**
     * Sum of GameCanvas.frameTime since it was last zeroed; compared against effectTime and 20,
     * and its parity gates frame stepping in moveStep.
     */
    long elapsed;
    int lastX;
    int lastY;
    int animTick;
    /**
     * Pixels of horizontal shake still to play; drawSide flips odd values negative and counts down
     * by one per draw.
     */
    int shakeOffset;
    /// overlay
    Image overlay;
    int overlayX;
    int overlayY;
    // 总的frame记录（关键帧），使用当前状态（记录图内的状态）+frameCount（每个状态对应的帧数）找frames的位置
    int frameIndex;
    int emoteIndex;
    Image[] emotes;
    boolean showEmote;
    boolean showEffect;
    int effectTime;
    Image effect;
    int stepSize;
    /**
     * Displacement applied by moveLimited since reset, kept apart from posX/posY so its bounds are
     * measured from the start point.
     */
    int stepX;
    int stepY;

    public Actor(String roleRecord, int side) {

        // Uses the patch pack when there is one and it holds this record, otherwise the base pack;
        // the frame images below are loaded by the same choice, so both come from one pack.
        this.record = (GameCanvas.patchPack == null ? GameCanvas.basePack : (GameCanvas.patchPack.indexOf(roleRecord) >= 0 ? GameCanvas.patchPack : GameCanvas.basePack)).getStringAt((GameCanvas.patchPack == null ? GameCanvas.basePack : (GameCanvas.patchPack.indexOf(roleRecord) >= 0 ? GameCanvas.patchPack : GameCanvas.basePack)).indexOf(roleRecord));
        this.side = side;

        this.findInt(record, "PY", 0);
        this.name = this.findString(record, "NM", "X");//名字
        this.level = this.findInt(record, "LV", 1);//等级
        this.exp = this.findInt(record, "E", 10);//当前经验
        this.moveSpeed = this.findInt(record, "MO", 10);//移动速度
        this.hp = this.findInt(record, "HP", 10);//血量
        this.xpReward = this.findInt(record, "XP", 10);//奖励经验
        this.mp = this.findInt(record, "MP", 10);//魔法值
        this.maxExp = this.findInt(record, "XM", 10);//升级经验
        this.attack = this.findInt(record, "AK", 10);//攻击力
        this.defense = this.findInt(record, "DF", 10);//防御

        this.width = this.findInt(record, "WI", 24);//宽度
        this.height = this.findInt(record, "HE", 24);//高度

        this.actionType = this.findInt(record, "XR", 1);//类型
        this.frameCount = this.findInt(record, "RF", 1);//桢数
        this.stepSize = this.findInt(record, "SZ", 4);//移动幅度
        this.airborne = this.findBool(record, "IA", false);//是否是飞行生物
        String boundsRaw = findString(record, "FR", "0,0,0,0");//地面碰撞检测区域
        // The trailing comma makes each of the four items, the last included, end with the
        // separator passed to getToken.
        boundsRaw += ",";

        // With IM missing, findString turns the empty default into null, so imageFile is null
        // rather than empty.
        this.imageFile = this.findString(record, "IM", "");
        this.effectFile = this.findString(record, "FI", "");
        this.soundFile = this.findString(record, "SF", "");
        this.useTimer = this.findBool(record, "TP", true);

        this.boxX = GameCanvas.parseInt(GameCanvas.getToken(boundsRaw, 1, ","));//碰撞检测区域
        this.boxY = GameCanvas.parseInt(GameCanvas.getToken(boundsRaw, 2, ","));
        this.boxW = GameCanvas.parseInt(GameCanvas.getToken(boundsRaw, 3, ","));
        this.boxH = GameCanvas.parseInt(GameCanvas.getToken(boundsRaw, 4, ","));

        this.frames = GameCanvas.loadFrames(GameCanvas.patchPack == null ? GameCanvas.basePack : (GameCanvas.patchPack.indexOf(roleRecord) >= 0 ? GameCanvas.patchPack : GameCanvas.basePack), this.imageFile, 0, this.width, this.height);

        // Releases the record text; every later method works only from the parsed fields.
        this.record = null;
        reset();
    }

    /**
     * Puts the actor back at the map origin facing dir 1, clears moveLimited's displacement and
     * re-enables hit tests through enabled.
     */
    public final void reset() {
        stepY = 0;
        stepX = 0;
        this.posX = 0;
        this.posY = 0;
        this.dir = 1;
        this.enabled = true;
        this.active = true;
    }

    /**
     * spriteX and spriteY shift the character from its stand point; the shadow ellipse is painted
     * first so the frame lands on top of it.
     */
    public final void drawSide(Graphics g, int spriteX, int spriteY) {

  
        // Wrapping to 0 keeps the counter small; here it is only compared against effectTime.
        if (elapsed > 10000) {//防止溢出
            elapsed = 0;
        }
        elapsed += GameCanvas.frameTime;

        // 底层阴影
        g.setColor(0x000000);

        // Odd counts draw on the negative side and even ones on the positive side, so power 3
        // draws at -3, +2, -1, then stops at 0.
        if (shakeOffset % 2 == 1) {
            shakeOffset = -shakeOffset;
        }

        int frameIndex;

        if (this.type == 1) { //右阵营

            // 底层阴影
            g.fillArc(rightX
                    + spriteX + shakeOffset +
                    this.boxX,
                    baseY + spriteY + this.boxY + 2,
                    this.boxW,
                    this.boxH - 2, 0, 360);
            // Clamped to the last frame so a strip with fewer rows still draws something.
            frameIndex = (1 * frameCount + this.frame);
            if (frameIndex >= frames.length) {
                frameIndex = frames.length - 1;
            }
            // The effect image replaces the frame only on the right side, while elapsed is inside
            // effectTime and GameCanvas.hideEffects is off.
            if (elapsed < effectTime && showEffect && !GameCanvas.hideEffects) {
                GameCanvas.drawImage(g, effect, leftX + spriteX + shakeOffset,
                        baseY + spriteY);
            } else { //右阵营从右绘制出来

                GameCanvas.drawImage(g, frames[frameIndex],
                        rightX + spriteX + shakeOffset,
                        baseY + spriteY + groundOffset(1, spriteX));
            }
        } else {

//左阵营
            // 底层阴影
            g.fillArc(leftX
                    + spriteX + shakeOffset +
                    this.boxX,
                    baseY + spriteY + this.boxY + 2,
                    this.boxW,
                    this.boxH - 2, 0, 360);
            frameIndex = (3 * frameCount + this.frame);
            if (frameIndex >= frames.length) {
                frameIndex = frames.length - 1;
            }
            GameCanvas.drawImage(g, frames[frameIndex], leftX + spriteX + shakeOffset,
                    baseY + spriteY + groundOffset(0, spriteX));

        }

        // Stores the magnitude back and counts down one pixel per draw.
        if (Math.abs(shakeOffset) > 0) {

            shakeOffset = Math.abs(shakeOffset);
            shakeOffset--;
        }
    }

    /**
     * Vertical correction that grows with horizontal travel from the stand point, with an extra
     * term on one side of the screen centre. With a 240-wide screen, rightX 200 and spriteX -100:
     * 100 is not past 120, so -25 + (240-200-100)/4 = -25 - 15 = -40.
     */
    private int groundOffset(int side, int spriteX) {
        if (side == 1) { //右边挪动

            if ((rightX + spriteX) > iApp.screenWidth / 2) {
                return spriteX / 4;
            } else {
                return spriteX / 4 + ((iApp.screenWidth - rightX + spriteX) / 4);
            }
        } else {//左边挪动
            if ((leftX + spriteX) > iApp.screenWidth / 2) {
                return -spriteX / 5 + ((iApp.screenWidth - (leftX + spriteX)) / 4);
            } else {
                return -spriteX / 5;
            }
        }
    }

    /**
     * Ignored while a shake is still running, so repeated hits don't restart the countdown.
     */
    public final void shake(int power) {
        if (shakeOffset <= 0) {
            shakeOffset = power;
        }
    }

    public final void draw(Graphics g) {
        drawSide(g, 0, 0);
    }

    public final void resetTick() {
        this.animTick = 0;
    }

    /**
     * Draws at posX/posY plus the map offset: shadow, then overlay, then either the effect image
     * or the frame for dir, then any emote above the head.
     */
    public final void drawAtPosition(Graphics g, int offsetX, int offsetY) {
        this.animTick++;
        if (elapsed > 99999999) {//防止溢出
            elapsed = 0;
        }
        // elapsed advances only when lastX/lastY, which hold the offsets from the previous call,
        // differ from posX/posY.
        if (lastX != this.posX || lastY != this.posY) {
            elapsed += GameCanvas.frameTime;
        }
        g.fillArc(this.posX + offsetX + this.boxX, this.posY + offsetY + this.boxY + 2, this.boxW, this.boxH - 2, 0, 360);
        if (this.overlay == null) {
            // dir 1 to 4 selects rows 0 to 3; dir 3 with frameCount 4 and frame 2 gives index 10.
            this.frameIndex = (dir - 1) * this.frameCount + this.frame;
            if (this.frameIndex >= this.frames.length) {
                this.frameIndex = this.frames.length - 1;
            }
        }

        int bobY = 0;
        // A single-frame actor of action type 4 bobs by one pixel, following the parity of
        // elapsed, only while gameState is 11.
        if (this.active && actionType == 4 && frameCount == 1) {
            if (GameCanvas.gameState == 11) {
                bobY = (int) elapsed % 2;
            }
        }
        GameCanvas.drawImage(g, this.overlay, this.posX + offsetX + this.overlayX, this.posY + offsetY - bobY + this.overlayY);
        if (elapsed < effectTime && showEffect) {
            GameCanvas.drawImage(g, effect, this.posX + offsetX, this.posY + offsetY - bobY);
        } else {
            // Once the effect window has passed the effect is cleared, so later draws go straight
            // to the frame.
            clearEffect();
            GameCanvas.drawImage(g, this.frames[this.frameIndex], this.posX + offsetX, this.posY + offsetY - bobY);
        }

        //显示表情
        if (showEmote && (elapsed < 20)) {
            GameCanvas.drawImage(g, this.emotes[emoteIndex], this.posX + offsetX + 5, this.posY + offsetY - bobY - 12);
        } else {
            showEmote = false; //绘制完成后清除显示的表情;
        }

        lastX = offsetX;
        lastY = offsetY;
    }

    /**
     *
     * 有限制的移动
     */
    public final void moveLimited(int dir, int minX, int minY, int maxX, int maxY) {
        // Bounds are checked before stepping, so the displacement can pass a bound by one step:
        // stepSize 4 and maxX 10 gives 4, 8, 12, then stops. Directions 1 to 4 are up, right,
        // down, left, as in moveStep.
        switch (dir) {
            case 1:
                if (stepY > minY) {
                    stepY -= stepSize;
                    this.moveStep(dir);
                }
                break;
            case 2:
                if (stepX < maxX) {
                    stepX += stepSize;
                    this.moveStep(dir);
                }
                break;
            case 3:
                if (stepY < maxY) {
                    stepY += stepSize;
                    this.moveStep(dir);
                }
                break;
            case 4:
                if (stepX > minX) {
                    stepX -= stepSize;
                    this.moveStep(dir);
                }
                break;
        }
    }

    /**
     * The frame advances only on even elapsed values and wraps to 0 at frameCount; the position
     * moves one stepSize, and a dir outside 1 to 4 moves nothing.
     */
    public final void moveStep(int dir) {
        if (elapsed % 2 == 0) {
            this.frame++;
        }
        if (this.frame >= this.frameCount) {
            this.frame = 0;
        }
        switch (dir) {
            case 1:
                this.posY -= stepSize;
                break;
            case 2:
                this.posX += stepSize;
                break;
            case 3:
                this.posY += stepSize;
                break;
            case 4:
                this.posX -= stepSize;
                break;
        }
    }

    /**
     * Both edges are inclusive: posX 10, boxX 2, boxW 20 accepts x from 12 to 32. A disabled actor
     * never matches.
     */
    public final boolean contains(int posX, int posY) {
        if (this.enabled) {
            if ((posX >= this.posX + this.boxX) && (posY >= this.posY + this.boxY)) {
                if ((posX <= this.posX + this.boxX + this.boxW) && (posY <= this.posY + this.boxY + this.boxH)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Values outside 1 to 4 leave dir unchanged, keeping the frame row computed from it in range.
     */
    public final void setDirection(int dir) {
        switch (dir) {
            case 1:
                this.dir = 1;
                break;
            case 3:
                this.dir = 3;
                break;
            case 2:
                this.dir = 2;
                break;
            case 4:
                this.dir = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Faces the opposite way: 1 and 3 swap, 2 and 4 swap, other values are ignored.
     */
    public final void setMirroredDirection(int dir) {
        switch (dir) {
            case 1:
                this.dir = 3;
                break;
            case 3:
                this.dir = 1;
                break;
            case 2:
                this.dir = 4;
                break;
            case 4:
                this.dir = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the text after KEY= on the line that starts with the key, or null when no line does.
     */
    public static final String findValue(String str, String key) {
        String value = null;
        int valIndex = 0;
        // Prefixing a newline lets the first line match and stops a key matching the tail of
        // another, so E does not hit HE=. The index found in the prefixed text is the key's start
        // in str.
        int index = ("\n" + str).indexOf("\n" + key + "=");
        if (index >= 0) {
            for (int i = index; i < str.length(); i++) {
                if (str.charAt(i) == '=') {
                    valIndex = i + 1;
                    break;
                }
            }
            if (valIndex == 0) {
                return null;
            }
            int endIndex = 0;
            // The value stops before the first '\r'; with none, it stops before the last character
            // of str.
            for (int i = valIndex; i < str.length(); i++) {
                if ((str.charAt(i) == '\r') || (i == str.length() - 1)) {
                    endIndex = i;
                    break;
                }
            }
            value = new String(str.substring(valIndex, endIndex));
        }
        return value;
    }

    /**
     * Missing or blank values give defaultInt; anything else goes to GameCanvas.parseInt without
     * trimming.
     */
    public static final int findInt(String str,
            String key,
            int defaultInt) {
        int result = 0;
        String value = findValue(str, key);
        if ((value == null) || (value.trim().compareTo("") == 0)) {
            return defaultInt;
        }
        result = GameCanvas.parseInt(value);
        return result;
    }

    /**
     * A missing key with a blank default gives null rather than an empty string; found values and
     * non-blank defaults are trimmed.
     */
    public static final String findString(String str,
            String key,
            String defaultString) {
        String value = null;
        value = findValue(str, key);
        if (value == null) {
            if (defaultString.trim().length() <= 0) {
                return null;
            }
            value = defaultString;
        }
        return value.trim();
    }

    public final void clearEffect() {
        
        effect = null;
        showEffect = false;
     

    }

    /**
     * Only type 0 loads an image, trying the patch pack before the base pack, and restarts the
     * window; any type still sets showEffect, reusing the previous effect and effectTime.
     */
    public final void startEffect(int type, int effTime) {
        switch (type) {
            case 0:
                effect = GameCanvas.patchPack == null ? null : GameCanvas.patchPack.loadImage(effectFile);
                if (effect == null) {
                    effect = GameCanvas.basePack.loadImage(effectFile);
                }
                effectTime = effTime;
                elapsed = 0;

                break;

        }
        showEffect = true;

    }

    /**
     * Any present value other than false, in any case and ignoring surrounding spaces, counts as
     * true, so "no" gives true.
     */
    public static final boolean findBool(String str,
            String key,
            boolean defaultBool) {
        boolean result = true;
        String value = findValue(str, key);
        if (value == null) {
            return defaultBool;
        }
        if (value.trim().toUpperCase().compareTo("FALSE") == 0) {
            result = false;
        }
        return result;
    }

    /**
     * Zeroing elapsed also restarts any running effect window, since drawAtPosition times both
     * from it.
     */
    public final void playEmote(int index) {
        emoteIndex = index;
        showEmote = true;
        elapsed = 0;

    }
}
