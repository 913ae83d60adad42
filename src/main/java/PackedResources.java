/*
 * Reads a resource pack into memory. The pack starts with a 12-byte header of three ints: total
 * size, index size and entry count. An index block follows, holding CR-separated records of a
 * 4-byte length and a name, and then all entry bytes back to back. parseIndex turns the index into
 * the parallel names, lengths and offsets arrays, and every lookup goes through indexOf.
 * loadImage, getString, getStringAt and readEntry then slice data by offset and length, and
 * readEntry also LZSS-decodes entries that begin with signatureA. release drops the arrays, after
 * which no lookup works.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// 打包资源文件读取器，用于解析包含游戏图像、配置数据的二进制资源包
// 支持资源的索引和读取，以及 LZSS 压缩数据的解压
public final class PackedResources {

    // 魔数字节序列，用于识别资源条目的格式
    public static final byte[] signatureA = { 10, 11, 12, 33 };
    /**
     * Differs from signatureA only in its fourth byte; readEntry uses that byte to tell the two
     * apart.
     */
    public static final byte[] signatureB = { 10, 11, 12, 46 };
    /**
     * The names, lengths and offsets arrays are parallel and indexed by entry number in index
     * order.
     */
    private byte[][] names;
    /**
     * Lengths are shorts, so each entry length keeps only the low 16 bits of its stored 4-byte
     * value.
     */
    private short[] lengths;
    public int[] offsets;
    public byte[] data;
    // 索引区域大小（字节）
    private int indexSize;
    // 资源条目数量
    private int entryCount;
    // 资源包总大小（字节）
    private int totalSize;

    // 从资源路径加载资源包
    public PackedResources(String resourceName) {
        // A missing resource gives a null stream: load skips it, and the NullPointerException from
        // close is caught, leaving all arrays null.
        try {
            final InputStream inputStream = "o".getClass().getResourceAsStream(resourceName);
            this.load(inputStream);
            inputStream.close();
        }
        catch (final Exception ex) {}
    }

    /**
     * Builds an empty pack that is filled later by calling load with a stream.
     */
    public PackedResources() {}

    // 加载资源包数据到内存：读取总大小、索引大小、条目数量，然后解析索引和数据
    public final void load(final InputStream inputStream) {
        if (inputStream != null) {
            try {
                // 资源流一次可能只读出一部分，用 readFully 读满
                final DataInputStream in = new DataInputStream(inputStream);
                // The same 4-byte buffer is reused for all three header ints.
                final byte[] buffer = new byte[4];
                in.readFully(buffer);
                // 解析资源包总大小
                this.totalSize = GameCanvas.readInt(buffer);
                in.readFully(buffer);
                // 解析索引区域大小
                this.indexSize = GameCanvas.readInt(buffer);
                in.readFully(buffer);
                // 解析资源条目数量
                this.entryCount = GameCanvas.readInt(buffer);
                final byte[] indexData = new byte[this.indexSize];
                in.readFully(indexData);
                // 解析文件索引表
                this.parseIndex(indexData);
                // The data size is the total minus the index and the 12 header bytes, e.g.
                // totalSize 1000 and indexSize 88 give 900 bytes of entry data.
                this.data = new byte[this.totalSize - this.indexSize - 12];
                // 读取所有资源数据到内存
                in.readFully(this.data);
            }
            catch (final IOException ex) {}
        }
    }

    // 释放资源占用的内存
    public final void release() {
        this.names = null;
        this.lengths = null;
        this.offsets = null;
        this.data = null;
        System.gc();
    }

    // 从资源包中加载指定名称的图像
    public final Image loadImage(final String entryName) {
        int index;
        if ((index = this.indexOf(entryName)) == -1) {
            return null;
        }
        try {
            // Decodes the image straight from the entry's slice of data; any decode failure is
            // turned into null.
            return Image.createImage(this.data, this.offsets[index], this.lengths[index]);
        }
        catch (final Exception ex) {
            return null;
        }
    }

    // 从资源包中读取指定名称的文本内容
    public final String getString(final String entryName) {
        final int index;
        if ((index = this.indexOf(entryName)) == -1) {
            return null;
        }
        return this.getStringAt(index);
    }

    // 根据索引位置读取对应的文本内容
    public final String getStringAt(final int index) {
        // The caller must pass a valid index, because -1 from indexOf throws
        // ArrayIndexOutOfBoundsException here.
        return GameCanvas.readString(this.data, this.offsets[index], this.lengths[index]);
    }

    // 读取资源条目的原始字节数据，支持 LZSS 解压
    public final byte[] readEntry(final String entryName) {
        int i = 0;
        final int index = this.indexOf(entryName);
        // The name must exist in the index, because a -1 index throws before any copy is made.
        byte[] array = new byte[this.lengths[index]];
        System.arraycopy(this.data, this.offsets[index], array, 0, array.length);
        int format = 0;
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            final byte[] buffer = new byte[4];
            // Reading the first four bytes consumes the signature, so decoding starts right after
            // it; an entry shorter than four bytes leaves the rest of the buffer zero.
            byteArrayInputStream.read(buffer);
            // 检查资源文件的签名以确认压缩方式
            while (i < 3) {
                if (buffer[i] != PackedResources.signatureA[i]) {
                    format = 1;
                }
                ++i;
            }
            // 根据签名判断格式：0=signatureA（LZSS 压缩），1=未知签名，2=signatureB
            if (format == 0 && buffer[3] != PackedResources.signatureA[3]) {
                if (buffer[3] == PackedResources.signatureB[3]) {
                    format = 2;
                }
                else {
                    format = 1;
                }
            }
            // Only format 0 is decompressed; formats 1 and 2, or any exception, return the raw
            // copy with its first bytes intact.
            if (format == 0) {
                // 执行 LZSS 解压缩
                this.lzssDecode(byteArrayInputStream, byteArrayOutputStream, 0, 1);
                array = byteArrayOutputStream.toByteArray();
            }
        }
        catch (final Exception ex) {}
        return array;
    }

    // LZSS 解压缩：4096 字节滑动窗口，每个标志位决定读取字面字节还是回溯引用
    // 返回写出的字节数，没有输出时返回 -1
    public final int lzssDecode(final ByteArrayInputStream inputStream, final ByteArrayOutputStream outputStream, int offset, final int mode) {
        // 1=刚输出字面字节，2=正在复制回溯引用
        int state = 0;
        int copyIndex = 0;
        int copyLength = 0;
        int copyStart = 0;
        // 4096 字节滑动窗口
        final byte[] window = new byte[4113];
        int written = 0;
        // The write position starts at 4078 (4096 minus 18) in a zeroed window, so early
        // references to unwritten slots yield zero bytes.
        int windowPos = 4078;
        int flags = 0;
        while (true) {
            // copyIndex runs from 0 to copyLength inclusive, so a reference copies copyLength + 1
            // bytes, between 3 and 18.
            if (state == 2 && copyIndex <= copyLength) {
                // 从窗口中复制回溯引用的下一个字节
                final byte value = window[(copyStart + copyIndex) & 0xFFF];
                window[windowPos++] = value;
                outputStream.write(value);
                windowPos &= 0xFFF;
                ++copyIndex;
                ++written;
                continue;
            }
            // 标志字节用完时读取新的标志字节，高 8 位作为计数标记
            if (((flags >>>= 1) & 0x100) == 0x0) {
                int read;
                if ((read = inputStream.read()) == -1) {
                    break;
                }
                flags = read | 0xFF00;
            }
            if ((flags & 0x1) == 0x1) {
                // 标志位为 1：字面字节
                int literal;
                if ((literal = inputStream.read()) != -1) {
                    window[windowPos++] = (byte)literal;
                    windowPos &= 0xFFF;
                    outputStream.write(literal);
                    ++written;
                    state = 1;
                    continue;
                }
            }
            else {
                // 标志位为 0：12 位窗口位置和 4 位长度组成的回溯引用
                int low;
                int high;
                if ((low = inputStream.read()) != -1 && (high = inputStream.read()) != -1) {
                    // Shift binds tighter than OR, so the high nibble of the second byte supplies
                    // bits 8 to 11, e.g. low 0x34 and high 0x52 give position 0x534 and copyLength
                    // 4, so 5 bytes are copied.
                    copyStart = low | (high & 0xF0) << 4;
                    copyLength = (high & 0xF) + 2;
                    copyIndex = 0;
                    state = 2;
                    continue;
                }
            }
            // The stream ended partway through a literal or a reference, so decoding stops with
            // whatever was written.
            break;
        }
        if (written == 0) {
            return -1;
        }
        return written;
    }

    public final int indexOf(final String name) {
        // The name is trimmed and the scan is linear, so with duplicate names the first match
        // wins.
        final byte[] bytes = name.trim().getBytes();
        for (int i = 0; i < this.offsets.length; ++i) {
            if (this.matchesName(i, bytes)) {
                return i;
            }
        }
        return -1;
    }

    // 比较名称（忽略首个字节）与索引中的条目名称
    private boolean matchesName(final int index, final byte[] nameBytes) {
        // The first byte of the requested name is skipped, so it must be one byte longer than the
        // stored name, e.g. "/a.png" matches a stored "a.png".
        if (nameBytes.length - 1 != this.names[index].length) {
            return false;
        }
        for (int i = 1; i < nameBytes.length; ++i) {
            if (nameBytes[i] != this.names[index][i - 1]) {
                return false;
            }
        }
        return true;
    }

    private void parseIndex(final byte[] b) {
        this.names = new byte[this.entryCount][];
        this.offsets = new int[this.entryCount];
        this.lengths = new short[this.entryCount];
        int start = 0;
        int entry = 0;
        int offset = 0;
        int idx = 0;
        // 以回车符（13）分隔各条目
        while (idx < b.length) {
            if (b[idx] != 13) {
                // Reaching the last byte without a CR closes the final record without advancing
                // entry.
                if (idx == b.length - 1) {
                    if (idx - start - 4 > 0) {
                        // The four bytes are joined big-endian, but the short cast leaves only the
                        // last two bytes as the length.
                        this.lengths[entry] = (short)(b[start] << 24 | b[start + 1] << 16 | b[start + 2] << 8 | (b[start + 3] & 0xFF));
                        this.offsets[entry] = offset;
                        offset += this.lengths[entry];
                        final int nameLength = idx - start - 4;
                        this.names[entry] = new byte[nameLength];
                        for (int i = 0; i < nameLength; ++i) {
                            this.names[entry][i] = b[start + 4 + i];
                        }
                    }
                }
            }
            else if (idx - start - 4 > 0) {
                // 条目长度以 4 字节大端序存放在名称之前
                this.lengths[entry] = (short)(b[start] << 24 | b[start + 1] << 16 | b[start + 2] << 8 | (b[start + 3] & 0xFF));
                this.offsets[entry] = offset;
                // Each offset is the running sum of the previous lengths, so entry data must sit
                // in index order with no gaps.
                offset += this.lengths[entry];
                final int nameLength = idx - start - 4;
                this.names[entry] = new byte[nameLength];
                for (int j = 0; j < nameLength; ++j) {
                    this.names[entry][j] = b[start + 4 + j];
                }
                start = idx + 1;
                ++entry;
            }
            ++idx;
        }
    }

    // 从字符串中移除所有 '/' 和 '.' 字符
    public static final String stripSeparators(final String s) {
        // For example, "img/a.png" becomes "imgapng".
        String result = "";
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) != '/' && s.charAt(i) != '.') {
                result = result + s.charAt(i);
            }
            ++i;
        }
        return result;
    }
}
