// Part of the stand-ins for the absent native GPS readers (msgps, mp4Parser-lib): reads a top-level MP4 box.
package standin.natives;

import java.io.IOException;
import java.io.RandomAccessFile;

final class Boxes {
    /** The payload of the first top-level box of this type, or null when the file has none or can't be read. */
    static byte[] payload(String path, String type) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long at = 0, length = file.length();
            while (at + 8 <= length) {
                file.seek(at);
                long size = file.readInt() & 0xffffffffL;
                byte[] name = new byte[4];
                file.readFully(name);
                long header = 8;
                if (size == 1) { size = file.readLong(); header = 16; }
                if (size == 0) size = length - at;
                if (size < header) return null;
                if (new String(name, "ISO-8859-1").equals(type)) {
                    byte[] data = new byte[(int) (size - header)];
                    file.readFully(data);
                    return data;
                }
                at += size;
            }
        } catch (IOException ignored) {
        }
        return null;
    }
}
