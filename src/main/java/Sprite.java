/*
 * Loads a sprite sheet, plays an optional sound once, then steps through and draws square frames:
 * update advances the column within the current row, draw cuts out that cell, and setState
 * switches rows.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

// 魔法动画精灵：图像每行一个状态（0=飞行，1=命中），帧为正方形，边长为图像高度的一半
public final class Sprite {

    private Image image;
    // 帧边长
    private int size;
    private int frame;
    private int state;

    public Sprite(String sound, String image) {
        this.image = GameCanvas.resources.loadImage(image);
        this.size = this.image.getHeight() / 2;
        // 创建时播放一次音效，音效资源不存在时不播放
        InputStream in = "0".getClass().getResourceAsStream(sound);
        if (in != null) {
            try {
                // Any playback error is ignored, so the sprite is still created.
                Manager.createPlayer(in, "audio/x-wav").start();
            } catch (Exception e) {
            }
        }
    }

    // 前进到当前状态的下一帧
    public final void update() {
        // Frames per row is the width divided by size; a 128x64 image gives size 32 and 4 frames,
        // so frame 3 wraps to 0.
        if (++this.frame >= this.image.getWidth() / this.size) {
            this.frame = 0;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        g.drawRegion(this.image, this.frame * this.size, this.state * this.size, this.size, this.size, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 切换状态并回到该状态的第一帧
    public final void setState(int state) {
        this.state = state;
        this.frame = 0;
    }

    public final int getState() {
        return this.state;
    }
}
