/*
 * Builds a resource pack in memory and checks lookup and decoding. The layout written is a total
 * size, an index size and an entry count as big-endian ints, then for each entry its length and a
 * name ended by '\r', then the entry data in index order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PackedResourcesTest {

    // 按资源包格式写出两个条目："raw" 原样存放，"lz" 以 LZSS 签名开头
    private static PackedResources pack(byte[] raw, byte[] lz) throws Exception {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        indexOut.writeInt(raw.length);
        indexOut.writeBytes("raw\r");
        indexOut.writeInt(lz.length);
        indexOut.writeBytes("lz\r");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // 12 is the three header ints: total size, index size and entry count.
        out.writeInt(12 + index.size() + raw.length + lz.length);
        out.writeInt(index.size());
        out.writeInt(2);
        out.write(index.toByteArray());
        out.write(raw);
        out.write(lz);
        PackedResources pack = new PackedResources();
        // 像 jar 里的资源流那样，每次最多读出 5 个字节
        pack.load(new ByteArrayInputStream(file.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 5));
            }
        });
        return pack;
    }

    @Test
    public void entriesAreFoundByNameAndDecoded() throws Exception {
        // 标志 0x07：三个字面字节，然后回溯到窗口起点 0xFEE 复制 6 个字节
        byte[] lz = { 10, 11, 12, 33, 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3 };
        PackedResources pack = pack("KEY=1\r\n".getBytes(), lz);
        assertEquals("KEY=1\r\n", pack.getString("/raw"));
        assertArrayEquals("KEY=1\r\n".getBytes(), pack.readEntry("/raw"));
        assertArrayEquals("abcabcabc".getBytes(), pack.readEntry("/lz"));
        // Names are looked up with a leading slash: "/raw" finds the entry written as "raw", while
        // "raw" itself gives null, as does an unknown name.
        assertNull(pack.getString("/none"));
        assertNull(pack.getString("raw"));
    }
}
