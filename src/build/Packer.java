/*
 * Packs each subfolder of args[0] into a .pak file in args[1]. The index and the data are buffered
 * separately in memory first, so their sizes are known when the header is written; then header,
 * index and data are streamed out.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

// 构建工具（构建时运行，不进游戏）：把 src/main/pack 下每个文件夹打成一个资源包，base/ 写成 base.pak
// 文件头：总大小、索引大小、条目数（大端序 int）；索引：每个条目 4 字节长度、名称、字节 13；然后按索引顺序存放各条目的数据
public class Packer {

    public static void main(String[] args) throws IOException {
        new File(args[1]).mkdirs();
        for (File folder : new File(args[0]).listFiles(File::isDirectory)) {
            File[] files = folder.listFiles();
            // Sorting fixes the entry order, so the index and the data stay in the same order on
            // every run.
            Arrays.sort(files);
            ByteArrayOutputStream index = new ByteArrayOutputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream indexOut = new DataOutputStream(index);
            for (File file : files) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                indexOut.writeInt(bytes.length);
                indexOut.write(file.getName().getBytes("UTF-8"));
                indexOut.write(13);
                body.write(bytes);
            }
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(args[1], folder.getName() + ".pak")))) {
                // The total includes the 12 header bytes: one 5-byte file named a gives an index
                // of 4+1+1=6 bytes and a total of 12+6+5=23.
                out.writeInt(12 + index.size() + body.size());
                out.writeInt(index.size());
                out.writeInt(files.length);
                index.writeTo(out);
                body.writeTo(out);
            }
        }
    }
}
