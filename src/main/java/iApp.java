/*
 * Serves as the MIDlet entry point. The constructor records itself in instance, creates the single
 * GameCanvas, fixes the screen size at 240 by 320 and gets the Display, and startApp shows the
 * canvas. destroyApp stops, closes and clears the shared GameCanvas.music player. exitApp runs
 * destroyApp and then notifyDestroyed through instance, so it can only be called once.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// MIDlet 扩展类，Java ME 应用程序的入口点
public class iApp extends MIDlet {

    public static GameCanvas gameScreen;
    public static Display display;
    public static iApp instance;
    public static int screenWidth;
    public static int screenHeight;

    public iApp() {
        iApp.instance = this;
        iApp.gameScreen = new GameCanvas();
        // The size is fixed here rather than read from the canvas; ScrollGrid centering reads
        // these values.
        iApp.screenWidth = 240;
        iApp.screenHeight = 320;
        iApp.display = Display.getDisplay(this);
    }

    @Override
    public final void startApp() throws MIDletStateChangeException {
        iApp.display.setCurrent(iApp.gameScreen);
    }

    @Override
    public final void pauseApp() {
    }

    @Override
    public final void destroyApp(final boolean unconditional) {
        if (GameCanvas.music != null) {
            GameCanvas.music.stopPlayer();
            GameCanvas.music.closePlayer();
            GameCanvas.music = null;
        }
    }

    // 显示带有标题、文本、图像和类型的提示框
    public static final void showAlert(final String title, final String alertText, final Image alertImage, final AlertType alertType) {
        final Alert current = new Alert(title, alertText, alertImage, alertType);
        // With no next displayable given, the display returns to the one that was current once the
        // alert is dismissed.
        iApp.display.setCurrent(current);
    }

    // 退出程序
    public static final void exitApp() {
        iApp.instance.destroyApp(true);
        iApp.instance.notifyDestroyed();
        iApp.instance = null;
    }
}
