/*
 * Starts the real MIDlet in a headless MicroEmulator from a temporary copy of iApp.jad. It sends
 * keys by calling keyPressed directly on the calling thread while the game thread keeps painting,
 * and polls static game state for a result. Every other case class goes through these helpers.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;

// 测试辅助：在测试 JVM 里无界面启动真正的 MIDlet（每个测试类一个 JVM），按键并等待画面状态
final class Phone {

    // 用 iApp.jad 启动；noticeUrl 不为 null 时替换其中的 Notice-URL
    static void start(String noticeUrl) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("iApp.jad")), "UTF-8");
        if (noticeUrl != null) {
            // ".*" stops at the end of the line, so only the Notice-URL value is replaced.
            jad = jad.replaceAll("Notice-URL: .*", "Notice-URL: " + noticeUrl);
        }
        File file = File.createTempFile("iApp", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes("UTF-8"));
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", file.getPath(), "iApp" });
        // State 1 is set only after run has loaded everything, so callers may use the packs right
        // away.
        Phone.waitFor(() -> GameCanvas.gameState == 1);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 20 ms for up to 500 tries, about 10 seconds, and then
        // asserted so a timeout fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void keys(int... codes) {
        for (int code : codes) {
            iApp.gameScreen.keyPressed(code);
        }
    }

    // 在主菜单里移到第 item 项并确认
    static void choose(int item) {
        // Down is pressed until the item is selected; an index the menu does not have would loop
        // forever.
        while (iApp.gameScreen.menu.getSelected() != item) {
            Phone.keys(-2);
        }
        Phone.keys(-5);
    }

    // 等到提示框出现，返回它的文字，再回到游戏画面
    static String alert() throws InterruptedException {
        Phone.waitFor(() -> iApp.display.getCurrent() instanceof Alert);
        String text = ((Alert) iApp.display.getCurrent()).getString();
        // The game screen is shown again, and the helper waits for it, so later keys and alerts
        // start from the canvas.
        iApp.display.setCurrent(iApp.gameScreen);
        Phone.waitFor(() -> iApp.display.getCurrent() == iApp.gameScreen);
        return text;
    }
}
