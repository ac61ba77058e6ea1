import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path. For each AAR in a folder this keeps its res/
 * under resDir/NAME and unpacks its classes.jar and libs/*.jar into a classes folder.
 * Usage: java build/UnpackAars.java AAR_DIR RES_DIR CLASSES_DIR
 */
public class UnpackAars
{
    public static void main(String[] args) throws IOException
    {
        Path classes = Path.of(args[2]);
        // Created before the folder check, so a later step finds the classes folder even when
        // there is no AAR folder.
        Files.createDirectories(classes);
        if (!Files.isDirectory(Path.of(args[0])))
        {
            return;
        }
        try (var aars = Files.list(Path.of(args[0])))
        {
            for (Path aar : (Iterable<Path>) aars::iterator)
            {
                // For example, my-lib.aar becomes my-lib, and because the entry keeps its res/
                // prefix, res/values/values.xml lands at RES_DIR/my-lib/res/values/values.xml.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar)))
                {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
                    {
                        String path = entry.getName();
                        if (path.startsWith("res/") && !entry.isDirectory())
                        {
                            Path out = Path.of(args[1], name).resolve(path);
                            Files.createDirectories(out.getParent());
                            // Copying from the ZipInputStream reads only up to the end of the
                            // current entry.
                            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                        } else if (path.equals("classes.jar") || path.matches("libs/[^/]+\\.jar"))
                        {
                            unpackJar(new ZipInputStream(zip), classes);
                        }
                    }
                }
            }
        }
    }

    /** Unpacks the class files of a jar that is read from inside the AAR; leaves the AAR open. */
    private static void unpackJar(ZipInputStream jar, Path classes) throws IOException
    {
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null;)
        {
            if (entry.getName().endsWith(".class"))
            {
                Path out = classes.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                // Class files with the same path from several jars overwrite each other, so the
                // one read last wins.
                Files.copy((InputStream) jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
