/*
 * Wraps a single MMAPI Player built from a classpath resource. The player is realized, set to loop
 * without end and prefetched once, at construction. play (which run also calls when the object is
 * started as a thread) starts it, stopPlayer halts and rewinds it, and closePlayer frees it for
 * good. The calls therefore go construct, play, stopPlayer, then closePlayer last; iApp.destroyApp
 * follows that order.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// 音频播放管理器，使用 MIDP MMAPI 播放背景音乐
// 继承 Thread 以支持在独立线程中播放
public final class MusicPlayer extends Thread implements PlayerListener {

    // J2ME MMAPI 音频播放器实例
    public Player player;
    public boolean playOnRun = false;

    public MusicPlayer(final String resourcePath, final String contentType) {
        this.player = this.loadPlayer(resourcePath, contentType);
        this.player.addPlayerListener(this);
    }

    @Override
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
    }

    // 加载音频资源并初始化播放器，设置为循环播放
    public final Player loadPlayer(final String resourcePath, final String contentType) {
        Player player = null;
        try {
            // Resolving through String's class means a path without a leading slash is looked up
            // under the java.lang package, so resource paths need to be absolute.
            player = Manager.createPlayer("0".getClass().getResourceAsStream(resourcePath), contentType);
            player.realize();
            player.setLoopCount(-1);
            player.prefetch();
        }
        catch (final MediaException ex) {}
        catch (final IOException ex2) {}
        // Null comes back when creating or preparing the player throws.
        return player;
    }

    public final void play(final boolean b) {
        if (this.player == null) {
            return;
        }
        try {
            // stop keeps the current media time, so a player that was already started resumes
            // where it was rather than from the beginning.
            if (this.player.getState() == Player.STARTED) {
                this.player.stop();
            }
            this.player.start();
        }
        catch (final MediaException ex) {
            ex.printStackTrace();
        }
    }

    // 线程 run 方法：在后台线程中执行音乐播放
    @Override
    public final void run() {
        this.play(this.playOnRun);
    }

    // 停止音频播放并将播放位置重置到开头
    public final void stopPlayer() {
        try {
            if (this.player == null) {
                return;
            }
            this.player.stop();
            // Rewinding to zero makes the next play start from the beginning instead of where
            // playback was stopped.
            this.player.setMediaTime(0L);
        }
        catch (final MediaException ex) {}
    }

    // 释放播放器占用的资源
    public final void closePlayer() {
        this.player.deallocate();
        this.player.close();
    }

    // 设置音频播放的音量级别，范围为 0-100
    public final void setVolume(final int level) {
        final VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
        volumeControl.setLevel(level);
    }
}
