// Build helper for the Maven build (run with the JDK's source launcher: `java AndroidPrep.java key=value...`).
// Does what the Android Gradle plugin would do for a unit-test-only build:
//  1. explodes every .aar that maven-dependency-plugin copied (main and test-only sets),
//  2. unpacks their classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test),
//  3. copies the libraries' res/ folders, patching what Debian's aapt (Android 10) cannot read,
//  4. runs aapt once over app res + library res: R.java for the app AND for every library package
//     (--extra-packages, same ids), plus resources.ap_ (binary resources for Robolectric),
//  5. writes com/android/tools/test_config.properties for Robolectric.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidPrep {
    static Map<String, String> opt = new LinkedHashMap<>();

    static String get(String k) {
        String v = opt.get(k);
        if (v == null) throw new IllegalArgumentException("missing " + k + "=...");
        return v;
    }

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        Path work = Paths.get(get("work"));
        Path exploded = work.resolve("exploded");
        List<Path> libs = new ArrayList<>();
        List<Path> testLibs = new ArrayList<>();
        int[] counts = new int[2];
        for (String set : new String[] {"main", "test"}) {
            Path aarDir = Paths.get(get("aars." + set));
            Path classes = Paths.get(get(set.equals("main") ? "classes" : "test.classes"));
            Files.createDirectories(classes);
            if (!Files.isDirectory(aarDir)) continue;
            List<Path> aars = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(aarDir, "*.aar")) { ds.forEach(aars::add); }
            Collections.sort(aars);
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path dir = exploded.resolve(name);
                unzip(aar, dir, null);
                libs.add(dir);
                if (set.equals("test")) testLibs.add(dir);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                Path libsDir = dir.resolve("libs");
                if (Files.isDirectory(libsDir)) {
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(libsDir, "*.jar")) { ds.forEach(jars::add); }
                }
                for (Path jar : jars) counts[set.equals("main") ? 0 : 1] += unzip(jar, classes, "META-INF/MANIFEST.MF");
            }
        }
        System.out.println("[AndroidPrep] " + libs.size() + " AARs; class-path entries unpacked: main=" + counts[0] + " test=" + counts[1]);

        // Library packages (for --extra-packages) and res dirs.
        String appPackage = get("package");
        Set<String> packages = new TreeSet<>();
        List<Path> libRes = new ArrayList<>();
        Pattern pkg = Pattern.compile("\\bpackage=\"([^\"]+)\"");
        for (Path lib : libs) {
            Path mf = lib.resolve("AndroidManifest.xml");
            if (Files.exists(mf)) {
                Matcher m = pkg.matcher(Files.readString(mf));
                if (m.find() && !m.group(1).equals(appPackage)) packages.add(m.group(1));
            }
            if (Boolean.parseBoolean(opt.getOrDefault("library.resources", "true")) && Files.isDirectory(lib.resolve("res")))
                libRes.add(lib);
        }

        // Robolectric's package manager reads the manifest compiled into resources.ap_: compile the app manifest plus the
        // <application> children of the test-only AARs (e.g. ui-test-manifest's androidx.activity.ComponentActivity for createComposeRule()).
        Path testManifest = work.resolve("test-manifest/AndroidManifest.xml");
        Files.createDirectories(testManifest.getParent());
        // Debian's aapt knows the API 29 foregroundServiceType names only: camera and microphone (API 30) are left
        // out of what it compiles; the app's manifest keeps them.
        Files.writeString(testManifest, mergeTestManifest(Files.readString(Paths.get(get("manifest"))), testLibs,
                Boolean.parseBoolean(opt.getOrDefault("library.resources", "true")))
                .replaceAll("\\|(camera|microphone)(?=[|\"])", ""));

        Path gen = Paths.get(get("gen"));
        Path apk = Paths.get(get("apk"));
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        Set<String> dropAndroidAttrs = new TreeSet<>();
        for (int attempt = 1; ; attempt++) {
            Path resRoot = work.resolve("res");
            deleteTree(resRoot);
            List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                    "--auto-add-overlay", "-M", testManifest.toString(), "-S", get("res")));
            for (Path lib : libRes) {
                Path dst = resRoot.resolve(lib.getFileName());
                copyPatched(lib.resolve("res"), dst, dropAndroidAttrs);
                cmd.add("-S");
                cmd.add(dst.toString());
            }
            String assets = opt.get("assets");
            if (assets != null && Files.isDirectory(Paths.get(assets))) { cmd.add("-A"); cmd.add(assets); }
            cmd.addAll(List.of("-I", get("framework"), "-J", gen.toString(), "-F", apk.toString(),
                    "--output-text-symbols", apk.getParent().toString()));
            boolean libR = Boolean.parseBoolean(opt.getOrDefault("library.r", "true"));
            if (libR && !libRes.isEmpty() && !packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int rc = p.waitFor();
            if (rc == 0) {
                if (!out.isBlank()) System.out.println(out.trim());
                break;
            }
            // Library attributes that only exist in framework-res newer than Debian's (API 29), e.g. android:lStar.
            Matcher m = Pattern.compile("unable to find attribute android:(\\w+)").matcher(out);
            boolean more = false;
            while (m.find()) more |= dropAndroidAttrs.add(m.group(1));
            if (!more || attempt > 20) {
                System.err.println(out);
                throw new IllegalStateException("aapt failed (rc=" + rc + "): " + String.join(" ", cmd));
            }
        }
        if (libRes.isEmpty() && Boolean.parseBoolean(opt.getOrDefault("library.r", "true")))
            writeRFromRTxt(libs, packages, gen);  // library R classes with ids that are NOT in resources.ap_
        System.out.println("[AndroidPrep] aapt: R for " + appPackage + " + " + packages.size() + " library packages ("
                + (!Boolean.parseBoolean(opt.getOrDefault("library.r", "true")) ? "none: library.r=false" : libRes.isEmpty() ? "from R.txt" : "aapt --extra-packages") + "); "
                + libRes.size() + " library res dirs; dropped android attrs " + dropAndroidAttrs + "; " + apk);

        Path cfg = Paths.get(get("test.config"));
        Files.createDirectories(cfg.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", testManifest.toAbsolutePath().toString());
        props.setProperty("android_merged_resources", Paths.get(get("res")).toAbsolutePath().toString());
        props.setProperty("android_merged_assets", Paths.get(opt.getOrDefault("assets", get("res"))).toAbsolutePath().toString());
        props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
        props.setProperty("android_custom_package", appPackage);
        try (Writer w = Files.newBufferedWriter(cfg)) { props.store(w, "written by AndroidPrep.java"); }
    }

    /** Fallback when library res are left out of aapt: one R class per library package from the AARs' R.txt,
     *  with fresh ids in 0x7e...... (valid as view-tag keys, but absent from resources.ap_). */
    static void writeRFromRTxt(List<Path> libs, Set<String> packages, Path gen) throws IOException {
        Map<String, Integer> ids = new HashMap<>();
        Map<String, Integer> typeIndex = new HashMap<>();
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt");
            Path mf = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(mf)) continue;
            Matcher pm = Pattern.compile("\\bpackage=\"([^\"]+)\"").matcher(Files.readString(mf));
            if (!pm.find() || !packages.contains(pm.group(1))) continue;
            Map<String, StringBuilder> byType = new TreeMap<>();
            Map<String, String> styleableIdx = new HashMap<>();
            List<String> lines = Files.readAllLines(rtxt);
            for (String line : lines) {
                String[] f = line.trim().split("\\s+", 4);
                if (f.length == 4 && f[0].equals("int") && f[1].equals("styleable")) styleableIdx.put(f[2], f[3]);
            }
            for (String line : lines) {
                String[] f = line.trim().split("\\s+", 4);
                if (f.length < 4) continue;
                StringBuilder sb = byType.computeIfAbsent(f[1], k -> new StringBuilder());
                if (f[0].equals("int[]")) {
                    String[] vals = f[3].replaceAll("[{}\\s]", "").split(",");
                    List<String> out = new ArrayList<>();
                    for (int i = 0; i < vals.length && !vals[0].isEmpty(); i++) {
                        String attr = null;
                        for (Map.Entry<String, String> e : styleableIdx.entrySet())
                            if (e.getKey().startsWith(f[2] + "_") && e.getValue().equals(String.valueOf(i))) attr = e.getKey().substring(f[2].length() + 1);
                        if (attr == null || attr.startsWith("android_") || !vals[i].matches("0x0+")) out.add(vals[i]);
                        else out.add(String.format("0x%08x", id(ids, typeIndex, "attr", attr)));
                    }
                    sb.append("        public static final int[] ").append(f[2]).append(" = { ").append(String.join(", ", out)).append(" };\n");
                } else if (f[1].equals("styleable")) {
                    sb.append("        public static final int ").append(f[2]).append(" = ").append(f[3]).append(";\n");
                } else {
                    sb.append("        public static final int ").append(f[2]).append(String.format(" = 0x%08x;%n", id(ids, typeIndex, f[1], f[2])));
                }
            }
            StringBuilder src = new StringBuilder("package " + pm.group(1) + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> e : byType.entrySet())
                src.append("    public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("    }\n");
            src.append("}\n");
            Path out = gen.resolve(pm.group(1).replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src);
        }
    }

    static int id(Map<String, Integer> ids, Map<String, Integer> typeIndex, String type, String name) {
        return ids.computeIfAbsent(type + "/" + name, k -> {
            int t = typeIndex.computeIfAbsent(type, x -> typeIndex.size() + 1);
            long same = ids.keySet().stream().filter(s -> s.startsWith(type + "/")).count();
            return 0x7e000000 | (t << 16) | (int) same;
        });
    }

    /** Naive manifest merge: inserts the <application> children of each library manifest into the app's. */
    static String mergeTestManifest(String app, List<Path> libs, boolean libResources) throws IOException {
        StringBuilder extra = new StringBuilder();
        Pattern appBody = Pattern.compile("<application\\b(?:[^>]*[^/>])?>(.*?)</application>", Pattern.DOTALL);
        Pattern pkg = Pattern.compile("\\bpackage=\"([^\"]+)\"");
        for (Path lib : libs) {
            Path mf = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(mf)) continue;
            String s = Files.readString(mf).replaceAll("(?s)<!--.*?-->", "");
            Matcher m = appBody.matcher(s);
            Matcher p = pkg.matcher(s);
            if (!m.find() || !p.find()) continue;
            String body = m.group(1).replaceAll("android:name=\"\\.", "android:name=\"" + p.group(1) + ".");
            if (!libResources) body = body.replaceAll("\\s*android:theme=\"@[^\"]*\"", "");  // their styles are not compiled
            extra.append("\n        <!-- from ").append(lib.getFileName()).append(" -->").append(body);
        }
        if (extra.length() == 0) return app;
        if (app.matches("(?s).*<application\\b[^>]*/>.*"))
            app = app.replaceFirst("(?s)<application\\b([^>]*)/>", "<application$1></application>");
        int i = app.lastIndexOf("</application>");
        return app.substring(0, i) + extra + "\n    " + app.substring(i);
    }

    /** Unzips zip into dir (skipping one entry name if given); returns number of files written. */
    static int unzip(Path zip, Path dir, String skip) throws IOException {
        int n = 0;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals(skip)) continue;
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) throw new IOException("bad entry " + e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                n++;
            }
        }
        return n;
    }

    /** Copies a library res/ tree; rewrites what aapt 10 rejects. */
    static void copyPatched(Path src, Path dst, Set<String> dropAndroidAttrs) throws IOException {
        try (var walk = Files.walk(src)) {
            for (Path f : (Iterable<Path>) walk::iterator) {
                Path t = dst.resolve(src.relativize(f).toString());
                if (Files.isDirectory(f)) { Files.createDirectories(t); continue; }
                if (f.toString().endsWith(".xml") && f.getParent().getFileName().toString().startsWith("values")) {
                    String s = Files.readString(f);
                    // <id name="x"/> is not understood by aapt 10: use the <item type="id"> form.
                    s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    for (String a : dropAndroidAttrs) s = s.replaceAll("\\s*<attr name=\"android:" + a + "\"\\s*/>", "");
                    Files.writeString(t, s);
                } else {
                    Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var walk = Files.walk(p)) {
            walk.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }
}
