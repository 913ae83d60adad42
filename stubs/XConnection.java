import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

// 替身（stand-in）：短信计费通道。这里的机器都连不到真正的通道，
// 所以它什么都不发送，总是回答 402（未付费）和一段简短的正文。
public final class XConnection implements HttpConnection {

    private static final byte[] BODY = "402 unpaid".getBytes();

    public int getResponseCode() { return 402; }
    public String getResponseMessage() { return "Payment Required"; }
    public InputStream openInputStream() { return new ByteArrayInputStream(XConnection.BODY); }
    public DataInputStream openDataInputStream() { return new DataInputStream(this.openInputStream()); }
    public long getLength() { return XConnection.BODY.length; }
    public String getType() { return "text/plain"; }
    public void setRequestProperty(String key, String value) {}
    public void close() {}

    // 以下成员不被调用，只为实现接口
    public OutputStream openOutputStream() throws IOException { throw new IOException("sms: nothing is sent"); }
    public DataOutputStream openDataOutputStream() throws IOException { throw new IOException("sms: nothing is sent"); }
    public String getURL() { return null; }
    public String getProtocol() { return "sms"; }
    public String getHost() { return null; }
    public String getFile() { return null; }
    public String getRef() { return null; }
    public String getQuery() { return null; }
    public int getPort() { return 0; }
    public String getRequestMethod() { return HttpConnection.GET; }
    public void setRequestMethod(String method) {}
    public String getRequestProperty(String key) { return null; }
    public long getExpiration() { return 0; }
    public long getDate() { return 0; }
    public long getLastModified() { return 0; }
    public String getHeaderField(String name) { return null; }
    public int getHeaderFieldInt(String name, int def) { return def; }
    public long getHeaderFieldDate(String name, long def) { return def; }
    public String getHeaderField(int n) { return null; }
    public String getHeaderFieldKey(int n) { return null; }
    public String getEncoding() { return null; }
}
