/*
 * Prepares Android library inputs without Gradle. main calls unpack (which uses extract) for each
 * library archive, calls fixIds on each library's res folder, and then runs aapt as a child
 * process. Main archives are handled before test archives, so a test archive whose file name also
 * sits in the main folder is skipped rather than extracted twice. Every resource folder is patched
 * before aapt starts. The Robolectric properties file is written only after aapt exits with 0, so
 * a failed aapt run throws before that file is touched.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (JDK only): unpacks the AAR libraries' classes into
 * target/classes (test-only AARs into target/test-classes), runs Debian's aapt over the app's and
 * the libraries' resources and assets to make R and the resource apk, and writes the file that tells
 * Robolectric where the manifest and the resource apk are.
 * Arguments: the project folder, the framework-res.apk given to aapt with -I.
 */
public class AndroidPrepare {
    public static void main(String[] args) throws Exception {
        // Made absolute so every path built from it, including those handed to aapt and written to
        // the properties file, is absolute whatever the working folder.
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path mainAars = target.resolve("aar/main");
        Path testAars = target.resolve("aar/test");
        Path unpacked = target.resolve("aar/unpacked");

        // -f lets aapt overwrite its earlier output, -m puts R.java in package folders below the
        // -J folder, and --auto-add-overlay lets library folders add resources the app does not
        // define; the app's res is the first -S and each library's res is appended after it in the
        // loop.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("ninow2.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Packages passed as --extra-packages, so aapt also writes an R class in each of them.
        List<String> packages = new ArrayList<>();
        // Asset folders are collected apart and appended only after every -S entry, so the app's
        // assets come first, then each library's in the sorted archive order.
        List<String> assets = new ArrayList<>(List.of("-A", base.resolve("src/main/assets").toString()));
        Files.createDirectories(target.resolve("generated-sources/r"));
        for (Path aar : list(mainAars)) {
            // Each archive unpacks into a folder named after its file, e.g.
            // target/aar/unpacked/lib.aar.
            Path dir = unpacked.resolve(aar.getFileName().toString());
            unpack(aar, dir, target.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) {
                fixIds(dir.resolve("res"));
                command.add("-S");
                command.add(dir.resolve("res").toString());
            }
            if (Files.isDirectory(dir.resolve("assets"))) {
                assets.add("-A");
                assets.add(dir.resolve("assets").toString());
            }
            Path rtxt = dir.resolve("R.txt");
            // Only a library with a non-empty R.txt has its package added; the manifest is then
            // read without a check, so an R.txt with no AndroidManifest.xml beside it makes
            // readString throw.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                // The first package attribute in the manifest text is taken; a manifest with none
                // adds nothing.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) packages.add(m.group(1));
            }
        }
        for (Path aar : list(testAars)) {
            // A test archive whose file name matches a main one is already extracted into
            // target/classes, so it is skipped; test archives' res and assets are never given to
            // aapt.
            if (Files.exists(mainAars.resolve(aar.getFileName()))) continue;
            unpack(aar, unpacked.resolve(aar.getFileName().toString()), target.resolve("test-classes"));
        }
        command.addAll(assets);
        if (!packages.isEmpty()) {
            // Colon-separated, e.g. packages a.b and c.d give a.b:c.d.
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        // inheritIO sends aapt's output to the build log; waitFor blocks until it ends, and a
        // non-zero exit stops the build with the full command in the message.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + command);

        Path config = target.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Three key=value lines with absolute paths: the app's own manifest, the resource apk aapt
        // just wrote with -F, and the package R is generated for.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("ninow2.ap_") + "\n"
                + "android_custom_package=jp.valvavel.ninow2\n");
    }

    private static List<Path> list(Path dir) throws IOException {
        // A missing folder gives an empty list, so a project with no main or no test archives
        // still runs.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorted so the -S and -A order, and which archive's file is extracted last and wins
            // on a clash, is the same on every run.
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Extracts the AAR into dir, and the entries of its classes.jar and libs/*.jar into classes. */
    private static void unpack(Path aar, Path dir, Path classes) throws IOException {
        // The archive is extracted first so classes.jar and libs exist on disk to be read next.
        extract(Files.newInputStream(aar), dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        // libs jars come in the order Files.list gives; if two hold the same entry, the one
        // extracted last replaces the other.
        if (Files.isDirectory(dir.resolve("libs"))) jars.addAll(list(dir.resolve("libs"), ".jar"));
        for (Path jar : jars) extract(Files.newInputStream(jar), classes);
    }

    /**
     * Unlike list(dir) this neither checks that dir exists nor sorts; its caller checks
     * isDirectory first.
     */
    private static List<Path> list(Path dir, String suffix) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(suffix)).toList();
        }
    }

    private static void extract(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // normalize folds .. parts, so an entry such as ../x resolves outside dir and
                // fails the startsWith test.
                Path out = dir.resolve(e.getName()).normalize();
                // Entries outside dir are skipped, as are .MF, .SF, .RSA and .DSA files directly
                // in META-INF, such as META-INF/MANIFEST.MF; one in a subfolder, such as
                // META-INF/a/b.SF, does not match and is written.
                if (!out.startsWith(dir) || e.getName().matches("META-INF/[^/]*\\.(MF|SF|RSA|DSA)")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are made for files too, since an archive may list a file with
                    // no entry for its folder.
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry, as ZipInputStream ends each read at the
                    // entry's end; REPLACE_EXISTING lets a rerun or a later archive overwrite an
                    // earlier file.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** aapt 1 does not know the <id name="x"/> form in values files. */
    private static void fixIds(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only .xml files whose direct parent folder name starts with values, such as values
            // or values-ja, are touched.
            for (Path f : s.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                    && f.toString().endsWith(".xml")).toList()) {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                // Only the self-closing form with just a name attribute changes: <id name="a"/>
                // becomes <item type="id" name="a"/>, while <id name="a"></id> is left as is.
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Unchanged files are not rewritten, so reruns leave them alone.
                if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            }
        }
    }
}
