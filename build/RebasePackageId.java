/*
 * Rewrites package id 0x7f to 0x79 in two steps. First, every zip entry is copied into APK.tmp,
 * with resources.arsc passed through rebaseTable and binary XML through rebaseXml, and the
 * temporary file then replaces the apk. Then the .java files under the R folder are rewritten by
 * pattern. Every binary walker sends its ids through rebase and edits a little-endian ByteBuffer
 * over the entry's bytes in place; only the table, which grows, is copied into a new array.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: aapt always gives the app package id 0x7f, but the committed R.java uses 0x79. This
 * rewrites the resource apk (resource table and compiled XML) and the generated R.java files to
 * 0x79, and adds a library chunk that maps 0x79 to the package name.
 * Usage: java build/RebasePackageId.java APK GENERATED_R_DIR PACKAGE_NAME
 */
public class RebasePackageId
{
    static final int FROM = 0x7f;
    static final int TO = 0x79;

    public static void main(String[] args) throws IOException
    {
        Path apk = Path.of(args[0]);
        Path out = Path.of(args[0] + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile());
                ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out)))
        {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();)
            {
                ZipEntry old = e.nextElement();
                byte[] data = in.getInputStream(old).readAllBytes();
                String name = old.getName();
                if (name.equals("resources.arsc"))
                {
                    data = rebaseTable(data, args[2]);
                } else if (name.endsWith(".xml") && data.length > 8 && data[0] == 3 && data[1] == 0)
                {
                    rebaseXml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                }
                ZipEntry entry = new ZipEntry(name);
                entry.setMethod(old.getMethod());
                // ZipOutputStream needs the CRC and both sizes before a STORED entry is written
                // and throws ZipException without them; for stored data the compressed size equals
                // the plain size.
                if (old.getMethod() == ZipEntry.STORED)
                {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setCrc(crc.getValue());
                    entry.setSize(data.length);
                    entry.setCompressedSize(data.length);
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        Files.move(out, apk, StandardCopyOption.REPLACE_EXISTING);

        try (var files = Files.walk(Path.of(args[1])))
        {
            for (Path java : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator)
            {
                String text = Files.readString(java);
                // Keeps the six low hex digits, so 0x7f0a0003 becomes 0x790a0003 to match what
                // rebase does to the binary ids; literals already at 0x79 do not match and stay as
                // they are.
                Files.writeString(java, text.replaceAll("0x7f([0-9a-fA-F]{6})", "0x79$1"));
            }
        }
    }

    /**
     * Swaps only the top byte: 0x7f010002 becomes 0x79010002, while a framework id such as
     * 0x01010000 passes through unchanged.
     */
    static int rebase(int ref)
    {
        return (ref >>> 24) == FROM ? (ref & 0xffffff) | (TO << 24) : ref;
    }

    /** Rewrites a Res_value at offset: references and attributes (also dynamic ones). */
    static void rebaseValue(ByteBuffer b, int offset)
    {
        // A Res_value is size (2), res0 (1), dataType (1) and data (4), so the type sits at +3 and
        // the id at +4; values of any other type keep their data untouched.
        int type = b.get(offset + 3) & 0xff;
        if (type == 1 || type == 2 || type == 7 || type == 8)
        {
            b.putInt(offset + 4, rebase(b.getInt(offset + 4)));
        }
    }

    static byte[] rebaseTable(byte[] data, String packageName) throws IOException
    {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int packageEnd = -1;
        // Walks the top-level chunks that follow the table header, whose size is at offset 2; only
        // 0x0200 package chunks are touched, and the id after their 8-byte chunk header is set to
        // TO.
        for (int c = b.getShort(2); c < data.length; c += b.getInt(c + 4))
        {
            if (b.getShort(c) != 0x0200)
            {
                continue;
            }
            b.putInt(c + 8, TO);
            // Read before the size grows below, so it marks the end of the original package bytes,
            // which is where the library chunk is spliced in.
            packageEnd = c + b.getInt(c + 4);
            for (int t = c + b.getShort(c + 2); t < packageEnd; t += b.getInt(t + 4))
            {
                if (b.getShort(t) == 0x0201)
                {
                    rebaseType(b, t);
                }
            }
            // The package chunk grows by the library chunk that is appended to it below.
            b.putInt(c + 4, b.getInt(c + 4) + 272);
        }
        // The library chunk is 272 bytes: an 8-byte header with type 0x0203, header size 12 and
        // total size, a count of 1, then one entry of package id TO and a 256-byte name field that
        // allocate has zero-filled.
        ByteBuffer lib = ByteBuffer.allocate(272).order(ByteOrder.LITTLE_ENDIAN);
        lib.putShort((short) 0x0203).putShort((short) 12).putInt(272).putInt(1).putInt(TO);
        // A name longer than 128 UTF-16 units does not fit the field, and put throws
        // BufferOverflowException.
        lib.put(packageName.getBytes(StandardCharsets.UTF_16LE));
        b.putInt(4, data.length + 272);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, packageEnd);
        out.write(lib.array());
        out.write(data, packageEnd, data.length - packageEnd);
        return out.toByteArray();
    }

    static void rebaseType(ByteBuffer b, int t)
    {
        // A type chunk keeps its entry count at +12 and the start of the entry data at +16; the
        // offset array begins right after the chunk header, whose size is at +2.
        int count = b.getInt(t + 12);
        int entries = t + b.getInt(t + 16);
        for (int i = 0; i < count; i++)
        {
            int offset = b.getInt(t + b.getShort(t + 2) + 4 * i);
            if (offset == -1)
            {
                continue;
            }
            int e = entries + offset;
            int size = b.getShort(e);
            // Flag bit 1 marks a complex entry; a simple entry's Res_value follows its header,
            // whose size is the entry's first short.
            if ((b.getShort(e + 2) & 1) == 0)
            {
                rebaseValue(b, e + size);
                continue;
            }
            // A bag: its parent, then count maps of a name and a value.
            b.putInt(e + 8, rebase(b.getInt(e + 8)));
            // Each map is a 4-byte name id, rebased because it can be one of this package's
            // attributes, followed by an 8-byte Res_value, hence the step of 12.
            for (int m = e + size, n = 0; n < b.getInt(e + 12); n++, m += 12)
            {
                b.putInt(m, rebase(b.getInt(m)));
                rebaseValue(b, m + 4);
            }
        }
    }

    static void rebaseXml(ByteBuffer b)
    {
        for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4))
        {
            int type = b.getShort(c);
            int header = b.getShort(c + 2);
            if (type == 0x0180)
            {
                for (int i = c + header; i < c + b.getInt(c + 4); i += 4)
                {
                    b.putInt(i, rebase(b.getInt(i)));
                }
            } else if (type == 0x0102)
            {
                // The attribute extension after the node header holds, at +8, the offset of the
                // first attribute, at +10 each attribute's size and at +12 their count; the typed
                // value sits 12 bytes into each attribute.
                int ext = c + header;
                int start = ext + (b.getShort(ext + 8) & 0xffff);
                int size = b.getShort(ext + 10) & 0xffff;
                for (int i = 0; i < (b.getShort(ext + 12) & 0xffff); i++)
                {
                    rebaseValue(b, start + i * size + 12);
                }
            }
        }
    }
}
