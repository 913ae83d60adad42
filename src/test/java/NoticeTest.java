/*
 * Serves the notice file from a local HTTP server whose URL goes into the application's
 * Notice-URL. The cases choose 公告 from the menu and check the alert for full text, a body sent
 * without a length, a 404, and an sms URL.
 */
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NoticeTest {

    private static HttpServer server;
    // 为 true 时服务器对 /notice.txt 回答 404
    private static boolean missing;
    // 公告文字；chunked 为 true 时不发 Content-Length（分块传送）
    private static String text = "新版本上线\n欢迎回来";
    private static boolean chunked;

    // 本机的 HTTP 服务提供 /notice.txt，JAD 的 Notice-URL 指向它
    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; the port chosen is then written into the URL.
        NoticeTest.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        NoticeTest.server.createContext("/notice.txt", exchange -> {
            byte[] body = NoticeTest.text.getBytes("UTF-8");
            // In this HTTP server a response length of 0 means chunked transfer, so no
            // Content-Length is sent.
            exchange.sendResponseHeaders(NoticeTest.missing ? 404 : 200, NoticeTest.chunked ? 0 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        NoticeTest.server.start();
        Phone.start("http://127.0.0.1:" + NoticeTest.server.getAddress().getPort() + "/notice.txt");
    }

    @Test
    public void noticeTextArrivesInAlert() throws Exception {
        NoticeTest.missing = false;
        Phone.choose(2);
        assertEquals("新版本上线\n欢迎回来", Phone.alert());
    }

    @Test
    public void noticeWithoutLengthArrivesWhole() throws Exception {
        NoticeTest.missing = false;
        NoticeTest.chunked = true;
        // 1500 copies of '告' make 4500 UTF-8 bytes, so the text arrives in several reads.
        String text = new String(new char[1500]).replace('\0', '告');
        NoticeTest.text = text;
        Phone.choose(2);
        String shown = Phone.alert();
        // Both fields are reset before the assertion, so a failure here does not change the later
        // cases.
        NoticeTest.chunked = false;
        NoticeTest.text = "新版本上线\n欢迎回来";
        assertEquals(text, shown);
    }

    @Test
    public void missingFileGivesFailureAlert() throws Exception {
        NoticeTest.missing = true;
        Phone.choose(2);
        assertEquals("下载失败", Phone.alert());
    }

    @Test
    public void smsUrlIsUnpaidAndFails() throws Exception {
        Downloader downloader = new Downloader();
        iApp.gameScreen.downloader = downloader;
        downloader.setListener(iApp.gameScreen);
        // The fetch is started directly with a downloader that is set on the canvas, because
        // onDownload reads the text from that field.
        downloader.startFetch("sms://10086");
        assertEquals("下载失败", Phone.alert());
    }
}
