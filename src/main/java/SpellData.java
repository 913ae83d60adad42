/*
 * Builds one spell from a text entry in GameCanvas.resources and animates it. The entry holds
 * KEY=value lines, and getIntProperty and getStringProperty read them with defaults. After
 * parsing, the text is dropped and a Sprite is made from the SF and IM values. initPosition starts
 * the spell at Actor.rightX and takes the distance to Actor.leftX as its path. paint, run once per
 * frame, advances frameTick and stepIndex so the sprite moves leftwards in stepCount steps of
 * stepFrames frames each, in the manner moveType selects. Actor's static coordinates and
 * GameCanvas.hero are read both at construction and while painting, so they must be set first.
 */
import javax.microedition.lcdui.Graphics;

// 魔法数据类：从打包资源中加载和管理某个魔法的属性（MP消耗、移动方式、动画等）
public final class SpellData {

    // 魔法 ID
    int id;
    String name;
    // 施放此魔法需要消耗的 MP 值
    int manaCost;
    int shake;
    // 魔法的移动类型：0=持续移动，1=移动到目标后停留，2=固定在目标位置
    int moveType;
    int animFrames;
    // 移动的总步数（用于计算每步的移动距离）
    int stepCount;
    // 每一步持续的游戏循环数，用于控制动画速度
    int stepFrames;
    /**
     * Applies only to moveType 2: 0 places the spell at the left actor, 1 at the midpoint, and any
     * other value at the right actor.
     */
    int targetPosition;
    // 魔法的文字说明
    String description;
    String imageName;
    String soundFile;
    private String rawData;
    // 精灵对象，显示魔法动画
    Sprite sprite;
    // 动画起始 X 坐标
    int startX;
    // 动画起始 Y 坐标
    int startY;
    /**
     * Positive when the right actor stands to the right of the left one, so subtracting it moves
     * the spell leftwards.
     */
    int distanceX;
    // 帧计数器，用于控制动画进度
    int frameTick = 0;
    int stepIndex = 0;

    // 从资源名称加载魔法数据并初始化
    public SpellData(final String resourceName) {
        final PackedResources resources = GameCanvas.resources;
        // 查找资源条目并读取其文本内容
        final int index = resources.indexOf(resourceName);
        this.rawData = resources.getStringAt(index);
        // 从原始数据中解析各项属性（键值对格式）
        this.id = getIntProperty(this.rawData, "ID", 0);
        this.name = getStringProperty(this.rawData, "NM", "X");
        getIntProperty(this.rawData, "LB", 0);
        this.manaCost = getIntProperty(this.rawData, "MP", 10);
        this.shake = getIntProperty(this.rawData, "SH", 10);
        getIntProperty(this.rawData, "HF", 10);
        this.moveType = getIntProperty(this.rawData, "MV", 0);
        this.animFrames = getIntProperty(this.rawData, "AF", 10);
        this.stepCount = getIntProperty(this.rawData, "BS", 10);
        this.stepFrames = getIntProperty(this.rawData, "EF", 1);
        this.targetPosition = getIntProperty(this.rawData, "MM", 1);
        getIntProperty(this.rawData, "ST", 0);
        this.description = getStringProperty(this.rawData, "ME", "魔法的说明");
        this.imageName = getStringProperty(this.rawData, "IM", "X");
        this.soundFile = getStringProperty(this.rawData, "SF", "X");
        // The raw text is only needed while parsing, so dropping it frees the string for the
        // collector.
        this.rawData = null;
        System.gc();
        // 创建魔法精灵并设置初始状态
        this.sprite = new Sprite(this.soundFile, this.imageName);
        this.sprite.setState(0);
        this.initPosition();
    }

    // 根据魔法移动类型初始化动画起始位置
    public final void initPosition() {
        // 初始化起始位置为右侧角色位置
        this.startX = Actor.rightX;
        this.startY = Actor.baseY + GameCanvas.hero.height / 2;
        // 计算 X 方向的移动总距离
        this.distanceX = this.startX - Actor.leftX;
    }

    public final void paint(final Graphics graphics) {
        this.sprite.update();
        if (this.moveType == 0) {
            if (this.frameTick >= this.stepFrames) {
                this.frameTick = 0;
                ++this.stepIndex;
            }
            ++this.frameTick;
            // Multiplying before dividing keeps precision, e.g. startX 200, leftX 40, stepCount 10
            // and stepIndex 3 give 200 - 3*160/10 = 152; in this mode stepIndex keeps growing past
            // leftX.
            this.sprite.draw(graphics, this.startX - this.stepIndex * this.distanceX / this.stepCount, this.startY);
        }
        else if (this.moveType == 1) {
            // Starting from 0, with stepFrames 2 the first step lands on the third paint and every
            // later step two paints after the one before.
            if (this.frameTick >= this.stepFrames) {
                this.frameTick = 0;
                ++this.stepIndex;
            }
            ++this.frameTick;
            // At stepIndex equal to stepCount the sprite sits exactly at leftX; after that it
            // switches state once and is drawn at baseY without the half-height offset.
            if (this.stepIndex <= this.stepCount) {
                this.sprite.draw(graphics, this.startX - this.stepIndex * this.distanceX / this.stepCount, this.startY);
            }
            else {
                // 切换到状态 1 并停留在目标位置
                if (this.sprite.getState() == 0) {
                    this.sprite.setState(1);
                }
                this.sprite.draw(graphics, Actor.leftX, Actor.baseY);
            }
        }
        else if (this.moveType == 2) {
            // 移动类型 2：按 targetPosition 直接绘制在固定位置
            int x = 0;
            int y = 0;
            if (this.targetPosition == 0) {
                x = Actor.leftX;
                y = Actor.baseY + GameCanvas.hero.height / 2;
            }
            else if (this.targetPosition == 1) {
                x = Actor.leftX + (Actor.rightX - Actor.leftX) / 2;
                y = Actor.baseY + GameCanvas.hero.height / 2;
            }
            else {
                x = Actor.rightX;
                y = Actor.baseY + GameCanvas.hero.height / 2;
            }
            this.sprite.draw(graphics, x, y);
        }
    }

    // 从键值对字符串中提取指定键的原始值（用于解析魔法配置数据）
    public static final String getProperty(final String data, final String key) {
        int valueStart = 0;
        final int index;
        // Prefixing a newline to both data and key makes a key match only at the start of a line,
        // the first line included, and the index found is the key's position in data.
        if ((index = ("\n" + data).indexOf("\n" + key + "=")) >= 0) {
            int i = index;
            while (i < data.length()) {
                if (data.charAt(i) == '=') {
                    valueStart = i + 1;
                    break;
                }
                ++i;
            }
            if (valueStart == 0) {
                return null;
            }
            int valueEnd = 0;
            int j = valueStart;
            while (j < data.length()) {
                // The value ends at the next CR, so lines are CR- or CRLF-separated and the LF is
                // left before the next key.
                if (data.charAt(j) == '\r' || j == data.length() - 1) {
                    valueEnd = j;
                    break;
                }
                ++j;
            }
            return new String(data.substring(valueStart, valueEnd));
        }
        return null;
    }

    // 从键值对字符串中提取整数值
    public static final int getIntProperty(final String data, final String key, final int defaultValue) {
        final String property;
        int intValue;
        // A missing or blank value gives the default; anything else goes to GameCanvas.parseInt.
        if ((property = getProperty(data, key)) == null || property.trim().compareTo("") == 0) {
            intValue = defaultValue;
        }
        else {
            intValue = GameCanvas.parseInt(property);
        }
        return intValue;
    }

    // 从键值对字符串中提取字符串值
    public static final String getStringProperty(final String data, final String key, final String defaultValue) {
        String value;
        if ((value = getProperty(data, key)) == null) {
            // A missing key with a blank default gives null; otherwise the value or default is
            // returned trimmed, e.g. a missing NM yields "X".
            if ((value = defaultValue).trim().length() <= 0) {
                return null;
            }
        }
        return value.trim();
    }
}
