// Build step run by Ant's <java sourcefile> (no compile step): unpacks the AARs that Maven copied to
// target/aar-files*, puts their classes on the class path, merges the manifests, patches AAR res that
// aapt1 can't read, and runs Debian's aapt once to make R.java and the resource apk.
// Arguments: <project dir> <target dir> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * Used as the applicationId placeholder and dropped from --extra-packages, so aapt writes this
     * package's R once, from -M.
     */
    static final String PACKAGE = "com.veldevik.veldevik";
    // Twins of androidx resources with other attr formats: their R is still generated from the merged table.
    static final Set<String> SKIP_RES = new HashSet<>(Arrays.asList("support-compat", "cardview-v7", "recyclerview-v7"));

    /**
     * Works in a fixed order: unpacking fills libDirs, whose manifests feed the merge, and aapt's
     * -M reads the merged file. A failure at either step throws and stops the build. Fewer than
     * three arguments throw ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), target = Paths.get(args[1]);
        String frameworkRes = args[2];
        Path aars = target.resolve("aars"), classes = target.resolve("classes"), testClasses = target.resolve("aar-test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        Files.createDirectories(target.resolve("tmp"));

        List<Path> libDirs = new ArrayList<>();
        // Test AARs only give classes to aar-test-classes. They never reach libDirs, so their
        // manifests and res stay out of the merge and aapt. A missing folder is skipped.
        for (String[] set : new String[][]{{"aar-files", "main"}, {"aar-files-test", "test"}}) {
            Path from = target.resolve(set[0]);
            if (!Files.isDirectory(from)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.walk(from)) {
                // Sorted so the run is repeatable: unzip replaces existing entries, so a later
                // AAR's class overwrites an earlier one at the same path.
                files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : files) {
                // dir mirrors the AAR's folder. For example, aar-files/g/cardview-v7/any/lib.aar
                // unpacks into aars/g/cardview-v7/any, so at 756 its artifact is cardview-v7.
                Path dir = aars.resolve(from.relativize(aar.getParent()));
                unzip(aar, dir);
                Path into = set[1].equals("main") ? classes : testClasses;
                // Unpacked straight into the class folder, so compiling needs no jar list.
                if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), into);
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                    for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(jar, into);
                }
                if (set[1].equals("main")) libDirs.add(dir);
            }
        }

        // Manifest merge (AGP's merger), with the placeholders the libraries ask for.
        Path merged = target.resolve("AndroidManifest.xml");
        List<String> mergeArgs = new ArrayList<>(Arrays.asList("--main", project.resolve("src/main/AndroidManifest.xml").toString(),
                "--out", merged.toString(),
                "--placeholder", "applicationId=" + PACKAGE,
                "--placeholder", "onesignal_app_id=00000000-0000-0000-0000-000000000000",
                "--placeholder", "onesignal_google_project_number=REMOTE"));
        // Only manifests that exist are joined, with the platform path separator. When none
        // remain, --libs is left out entirely.
        String libManifests = libDirs.stream().map(d -> d.resolve("AndroidManifest.xml")).filter(Files::exists)
                .map(Path::toString).collect(Collectors.joining(File.pathSeparator));
        if (!libManifests.isEmpty()) { mergeArgs.add("--libs"); mergeArgs.add(libManifests); }
        int rc = new com.android.manifmerger.Merger().process(mergeArgs.toArray(new String[0]));
        // A nonzero code stops the build before aapt runs.
        if (rc != 0) throw new IllegalStateException("manifest merge failed: " + rc);

        // aapt over the app's res first (it wins overlays), then each library's patched res.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", frameworkRes));
        Path appRes = project.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // LinkedHashSet keeps library order and drops a package named twice. Only libraries with a
        // non-empty R.txt are added, since only they declare resources that need an R class.
        Set<String> extraPackages = new LinkedHashSet<>();
        for (Path dir : libDirs) {
            Path manifest = dir.resolve("AndroidManifest.xml");
            Path rtxt = dir.resolve("R.txt");
            if (Files.exists(manifest) && Files.exists(rtxt) && Files.size(rtxt) > 0) {
                // Takes the first package="…" in the manifest text.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(manifest));
                if (m.find()) extraPackages.add(m.group(1));
            }
            Path res = dir.resolve("res");
            String artifact = dir.getParent().getFileName().toString();
            // Skipped artifacts give no -S, but their package stays in --extra-packages. Their
            // assets are still added below.
            if (Files.isDirectory(res) && !SKIP_RES.contains(artifact)) {
                // Rewrites files under aars in place; re-running unzips fresh copies first.
                patchRes(res, rtxt);
                cmd.add("-S"); cmd.add(res.toString());
            }
            if (Files.isDirectory(dir.resolve("assets"))) { cmd.add("-A"); cmd.add(dir.resolve("assets").toString()); }
        }
        extraPackages.remove(PACKAGE);
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        // -J writes R.java, --output-text-symbols writes R.txt into target, and -F writes the
        // resource apk.
        cmd.addAll(Arrays.asList("-J", rDir.toString(), "--output-text-symbols", target.toString(),
                "-F", target.resolve("app.ap_").toString()));
        // Written before aapt starts, so the failure message can point to it.
        Files.write(target.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
        // inheritIO puts aapt's output into the build log, and waitFor blocks until aapt ends.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed (command in target/aapt-command.txt)");
    }

    // aapt1 can't read aapt2's <id name/> shorthand, framework attrs re-declared with a format, or a layout's
    // @id/ before its @+id/: rewrite the first two, and declare every id of R.txt up front.
    static void patchRes(Path res, Path rtxt) throws IOException {
        List<Path> values;
        try (Stream<Path> s = Files.walk(res)) {
            // Matches every folder starting with values, qualifiers included, such as values-v21.
            values = s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
                    .collect(Collectors.toList());
        }
        for (Path v : values) {
            String text = read(v);
            // For example, <id name="foo"/> becomes <item type="id" name="foo"/>. An android: attr
            // loses its format whether format comes before the name or after it. Attrs without the
            // android: prefix keep theirs.
            String patched = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1")
                    .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1");
            // Writes only changed files.
            if (!patched.equals(text)) Files.write(v, patched.getBytes(StandardCharsets.UTF_8));
        }
        if (Files.exists(rtxt)) {
            StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ");
                // Lines read "int id name value", so f[2] is the id's name. "int[] styleable"
                // lines fail the f[0] test.
                if (f.length >= 3 && f[0].equals("int") && f[1].equals("id")) ids.append("<item type=\"id\" name=\"").append(f[2]).append("\"/>\n");
            }
            // Created in case res has no plain values folder; the ids file is replaced on every
            // run.
            Files.createDirectories(res.resolve("values"));
            Files.write(res.resolve("values/zz_aapt1_ids.xml"), ids.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves into, such as ../x, are skipped. Others
                // overwrite existing files, and their parent folders are created first.
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
