/*
 * Rewrites an APK one entry at a time. main reads each entry whole into a little-endian
 * ByteBuffer. It patches resources.arsc through table, pkg and entries, and compiled XML through
 * xml, writing in place without changing any length. Every patch ends in ref, which exchanges the
 * type byte of package-0x7f ids, or in value, which calls ref only for reference-like Res_value
 * types. Each walk steps by the chunk's own header and total size, so chunk kinds it does not know
 * are passed over untouched.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build tool (build/android.sh): swaps resource types 0x01 and 0x04 of package 0x7f in an APK made
 * by aapt, in resources.arsc and in every compiled XML file. aapt v1 insists on attr being type
 * 0x01, while the app's given R classes have anim at 0x01 and attr at 0x04.
 * Usage: java ResTypeSwap.java in.apk out.apk
 */
public class ResTypeSwap {
    /**
     * The two type ids that trade places: swapType uses them, and so does the string-offset swap
     * in pkg.
     */
    static final int A = 0x01, B = 0x04;

    public static void main(String[] args) throws Exception {
        try (ZipFile in = new ZipFile(args[0]);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            // Entries keep their input order. Each one is read fully into memory, because the
            // patches write into the very array that is then copied out.
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                byte[] data;
                try (InputStream s = in.getInputStream(e)) { data = s.readAllBytes(); }
                // Resource chunks are little-endian. The buffer wraps data, so every put lands in
                // the bytes that get written out.
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                String name = e.getName();
                if (name.equals("resources.arsc")) {
                    table(buf);
                } else if (name.endsWith(".xml") && data.length > 8 && buf.getShort(0) == 0x0003) {
                    // Only binary XML reaches this call: the entry must be longer than its 8-byte
                    // header, and its first chunk type must be 0x0003. Text XML fails that check,
                    // so it and all other entries pass through unchanged.
                    xml(buf);
                }
                // A fresh entry carries none of the input's sizes or CRC, so entries not switched
                // to STORED below are compressed again with ZipOutputStream's default method.
                ZipEntry o = new ZipEntry(name);
                // ZipOutputStream rejects a STORED entry unless its size, compressed size and CRC
                // are set first. resources.arsc is made STORED even when the input deflated it.
                if (name.equals("resources.arsc") || e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    o.setMethod(ZipEntry.STORED);
                    o.setSize(data.length);
                    o.setCompressedSize(data.length);
                    o.setCrc(crc.getValue());
                }
                out.putNextEntry(o);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    /**
     * Exchanges 0x01 and 0x04 and returns any other type unchanged, e.g. 0x02 stays 0x02.
     */
    static int swapType(int type) {
        return type == A ? B : type == B ? A : type;
    }

    /** A resource id or reference: 0x7fTTEEEE with TT swapped. */
    static int ref(int id) {
        // Ids of any other package, such as 0x01xxxxxx, come back as they were.
        if ((id >>> 24) != 0x7f) return id;
        int type = (id >>> 16) & 0xff;
        // Keeps the package and entry bits and replaces only the type byte: 0x7f010005 becomes
        // 0x7f040005, and the reverse.
        return (id & 0xff00ffff) | (swapType(type) << 16);
    }

    /** A Res_value at offset: size(2) res0(1) dataType(1) data(4). */
    static void value(ByteBuffer b, int at) {
        // dataType is the fourth byte, after the 2-byte size and res0.
        int dataType = b.get(at + 3) & 0xff;
        // TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            // Other data types, such as plain integers, never reach ref, even when their bits look
            // like an id.
            b.putInt(at + 4, ref(b.getInt(at + 4)));
        }
    }

    static void table(ByteBuffer b) {
        // The header size skips to the first child chunk; end is the table's total size, read from
        // the header.
        int headerSize = b.getShort(2) & 0xffff;
        int end = b.getInt(4);
        for (int at = headerSize; at < end; at += b.getInt(at + 4)) {
            // Only package chunks (0x0200) are entered; pkg then checks the package id itself.
            if (b.getShort(at) == 0x0200) pkg(b, at);
        }
    }

    static void pkg(ByteBuffer b, int start) {
        // The package id is the uint32 right after the 8-byte chunk header.
        if (b.getInt(start + 8) != 0x7f) return;
        int headerSize = b.getShort(start + 2) & 0xffff;
        int size = b.getInt(start + 4);
        // The type names: strings 0 and 3 of the type string pool change places.
        int pool = start + b.getInt(start + 8 + 4 + 256);
        // The string offset array starts right after the pool's header, one uint32 per string.
        // Type n is string n-1, so 0x01 and 0x04 are indexes 0 and 3.
        int offsets = pool + (b.getShort(pool + 2) & 0xffff);
        // Swapping two offsets renames the types without moving any string bytes.
        int first = b.getInt(offsets + 4 * (A - 1));
        b.putInt(offsets + 4 * (A - 1), b.getInt(offsets + 4 * (B - 1)));
        b.putInt(offsets + 4 * (B - 1), first);
        // Child chunks are walked from the end of the package header to the package's end. Kinds
        // other than type spec and type are skipped.
        for (int at = start + headerSize; at < start + size; at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xffff;
            if (type == 0x0202) { // RES_TABLE_TYPE_SPEC_TYPE
                // In both chunk kinds the type id is the first byte after the 8-byte header.
                b.put(at + 8, (byte) swapType(b.get(at + 8) & 0xff));
            } else if (type == 0x0201) { // RES_TABLE_TYPE_TYPE
                b.put(at + 8, (byte) swapType(b.get(at + 8) & 0xff));
                // Values inside the entries may point at other resources of the package, so they
                // are patched as well.
                entries(b, at);
            }
        }
    }

    static void entries(ByteBuffer b, int chunk) {
        int headerSize = b.getShort(chunk + 2) & 0xffff;
        // entryCount comes after id, res0 and res1. entriesStart is counted from the chunk start.
        int count = b.getInt(chunk + 12);
        int entriesStart = chunk + b.getInt(chunk + 16);
        for (int i = 0; i < count; i++) {
            // The offset array follows the type chunk header directly; each offset counts from
            // entriesStart.
            int offset = b.getInt(chunk + headerSize + 4 * i);
            // -1 marks an entry that this configuration does not have.
            if (offset == -1) continue;
            int e = entriesStart + offset;
            int entrySize = b.getShort(e) & 0xffff;
            int flags = b.getShort(e + 2) & 0xffff;
            if ((flags & 0x0001) != 0) { // FLAG_COMPLEX: parent, count, then name + value maps
                // The parent is an id as well. A parent of 0 has package byte 0, so ref leaves it
                // as it is.
                b.putInt(e + 8, ref(b.getInt(e + 8)));
                int maps = b.getInt(e + 12);
                // Each map is a 4-byte name id plus an 8-byte Res_value, hence the 12-byte steps
                // that start after the entry header.
                for (int m = 0, at = e + entrySize; m < maps; m++, at += 12) {
                    b.putInt(at, ref(b.getInt(at)));
                    value(b, at + 4);
                }
            } else {
                // A simple entry's single Res_value follows its header.
                value(b, e + entrySize);
            }
        }
    }

    static void xml(ByteBuffer b) {
        int end = b.getInt(4);
        // The walk starts after the XML header and moves over top-level chunks by their size.
        for (int at = b.getShort(2) & 0xffff; at < end; at += b.getInt(at + 4)) {
            int type = b.getShort(at) & 0xffff;
            if (type == 0x0180) { // resource map: the attribute ids
                // The uint32 ids fill the rest of the chunk after its 8-byte header.
                for (int i = at + 8; i < at + b.getInt(at + 4); i += 4) b.putInt(i, ref(b.getInt(i)));
            } else if (type == 0x0102) { // start element
                // ext is the attribute extension, which follows the node header.
                int ext = at + (b.getShort(at + 2) & 0xffff);
                // attributeStart, attributeSize and attributeCount follow the 8 bytes of namespace
                // and name refs. attrStart is counted from ext.
                int attrStart = b.getShort(ext + 8) & 0xffff;
                int attrSize = b.getShort(ext + 10) & 0xffff;
                int attrCount = b.getShort(ext + 12) & 0xffff;
                // In each attribute, the namespace, name and raw value take 12 bytes before the
                // typed value.
                for (int i = 0; i < attrCount; i++) value(b, ext + attrStart + i * attrSize + 12);
            }
        }
    }
}
