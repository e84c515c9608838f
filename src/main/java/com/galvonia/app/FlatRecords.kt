package com.galvonia.app

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.CRC32
import java.util.zip.CheckedInputStream
import java.util.zip.CheckedOutputStream

/**
 * Disk format of the parsed-list caches (Xtream lists, M3U entries): records of nullable
 * strings, so a cold start reads the list back without parsing JSON or M3U again.
 *
 * Layout (big-endian ints): the magic "FLR1", the record count, then per record its field
 * count and per field a byte length (-1 for null) followed by that many UTF-8 bytes, and last
 * a CRC-32 (as a long) of everything before it. Lengths make any text safe (newlines, tabs,
 * separators) and keep null apart from ""; the CRC catches damaged bytes inside the text.
 */
object FlatRecords {
    private const val MAGIC = 0x464C5231 // "FLR1"

    /** Writes [records] to [file], replacing it. Throws on any I/O failure. */
    fun write(file: File, records: List<Array<String?>>) {
        val checked = CheckedOutputStream(BufferedOutputStream(FileOutputStream(file), 64 * 1024), CRC32())
        DataOutputStream(checked).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(records.size)
            for (r in records) {
                out.writeInt(r.size)
                for (field in r) {
                    if (field == null) { out.writeInt(-1); continue }
                    val bytes = field.toByteArray(Charsets.UTF_8)
                    out.writeInt(bytes.size)
                    out.write(bytes)
                }
            }
            out.writeLong(checked.checksum.value)
        }
    }

    /**
     * Calls [each] with every record of [file] in order. Returns false when the file is missing
     * or not a whole, well-formed records file; records read before the fault were already
     * passed to [each], so callers keep what they collected only on true.
     */
    fun readEach(file: File, each: (Array<String?>) -> Unit): Boolean {
        if (!file.isFile) return false
        // No length inside the file can exceed the file itself; a bigger one means corruption.
        val limit = file.length()
        return try {
            val checked = CheckedInputStream(BufferedInputStream(FileInputStream(file), 64 * 1024), CRC32())
            DataInputStream(checked).use { ins ->
                if (ins.readInt() != MAGIC) return@use false
                val count = ins.readInt()
                if (count < 0 || count > limit) return@use false
                for (i in 0 until count) {
                    val n = ins.readInt()
                    if (n < 0 || n > limit / 4) return@use false
                    val rec = arrayOfNulls<String>(n)
                    for (j in 0 until n) {
                        val len = ins.readInt()
                        if (len < -1 || len > limit) return@use false
                        if (len == -1) continue
                        val bytes = ByteArray(len)
                        ins.readFully(bytes)
                        rec[j] = String(bytes, Charsets.UTF_8)
                    }
                    each(rec)
                }
                // The CRC must match, and trailing bytes mean the file is not what was written.
                val crc = checked.checksum.value
                ins.readLong() == crc && ins.read() == -1
            }
        } catch (_: Exception) {
            false
        }
    }
}
