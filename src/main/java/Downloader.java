/*
 * Fetches a URL on a background thread into a byte array and reports start, progress, success and
 * failure to a GameCanvas listener. startFetch stores the URL and starts run, which calls
 * download; without setListener the notices are dropped. After status 1, data holds the bytes and
 * getText decodes the first bytesRead of them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Downloader extends Thread {

    public byte[] data;
    private boolean cancelled;
    public String url;
    private int percent;
    private int bytesRead;
    GameCanvas listener;

    /**
     * 发起网络下载请求
     */
    public final void startFetch(String url) {
        try {
            // Round-trips the URL through UTF-8 bytes and the platform default charset.
            this.url = new String(url.getBytes("UTF-8"));
            System.out.println(this.url);
        } catch (Exception e) {
        }

        this.percent = 0;

        // Runs this object on a new thread rather than starting itself.
        Thread thread = new Thread(this);
        thread.start();

    }

    public final int getPercent() {
        return this.percent;
    }

    public final void run() {
        try {
            download(this.url);
        } catch (IOException e) {
        }
    }

    /**
     * 下载
     */
    public final void download(String url) throws IOException {
        // Listener status codes: 0 start, 2 progress with a percent, 1 success, 3 failure with
        // 101.
        HttpConnection hc = null;
        InputStream in = null;
        int length;

        notifyProgress(0, 0); //通知开始下载
        this.percent = 0;

        try {
            // URLs starting with sms go through XConnection instead of Connector.
            if (url.startsWith("sms")) {
                hc = new XConnection();
            } else {
                hc = (HttpConnection) Connector.open(url,
                        Connector.READ_WRITE);
            }

            hc.setRequestProperty("Connection", "Close");
            hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            hc.setRequestProperty("Accept_language", "zh-cn");
            in = hc.openInputStream();

            length = (int) hc.getLength();
            // 没有 Content-Length 时长度未知，先按 1024 字节，读满后再加倍
            boolean unknownLength = length < 0;
            if (unknownLength) {
                length = 1024;
            }
            data = new byte[length < 1024 ? length : 1024];
            int size = 0;
            int c;
            bytesRead = 0;

            while ((c = in.read()) != -1) {
                // The response code is checked on every byte; anything but 200 drops the data and
                // reports failure.
                if (hc.getResponseCode() != 200) {
                    in.close();
                    if (hc != null) {
                        hc.close();
                    }
                    data = null;
                    System.gc();
                    notifyProgress(3, 101); //通知下载失败
                    return;
                }
                // Known length 3000 starts at 1024, doubles to 2048, then jumps straight to 3000
                // once the buffer is past half the length.
                if (size >= data.length && data.length < length) {
                    int capacity = data.length > length / 2 ? length : data.length * 2;
                    byte[] grown = new byte[capacity];
                    System.arraycopy(data, 0, grown, 0, size);
                    data = grown;
                }
                bytesRead++;
                data[size++] = (byte) c;
                // For an unknown length the target doubles each time it is reached, so the size
                // check below never ends the loop; only end of stream or cancel does.
                if (unknownLength && size >= length) {
                    length *= 2;
                }
                if (size >= length) {
                    break;
                }
                if (this.cancelled) {
                    break;
                }
                // Notifies only when the whole-number percent changes.
                if (((size * 100) / length) != this.percent) {
                    this.percent = ((size * 100) / length);
                    notifyProgress(2, (size * 100) / length); //通知下载进度
                }
            }

            this.percent = 100;
            notifyProgress(2, this.percent);
            notifyProgress(1, 0); //通知下载成功
        } catch (Exception e) {
            e.printStackTrace();
            notifyProgress(3, 101); //通知下载失败
        } finally {

            // A null stream here means the request failed before opening, and failure is reported
            // again.
            if (in != null) {
                in.close();
            } else {
                notifyProgress(3, 101); //通知下载失败
            }
            if (hc != null) {
                hc.close();
            } else {
                notifyProgress(3, 101); //通知下载失败
            }
            System.gc();
        }
    }

    /**
     * 取得下载到的文本数据
     */
    public final String getText() {

        // Only the first bytesRead bytes are decoded, since the buffer can be larger than what was
        // read.
        return new String(GameCanvas.subBytes(data, 0, bytesRead)).trim();
    }

    /**
     * 通知帧执行下载进度等
     */
    protected final void notifyProgress(int status, int value) {
        if (this.listener != null) {
            this.listener.onDownload(status, value);
        }
    }

    public final void setListener(GameCanvas listener) {
        this.listener = listener;
    }
}
