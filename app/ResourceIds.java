import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step that keeps the given R.java the app's R class.
 * <ul>
 * <li>{@code pin R.java res out}: copies res/ to out/ and writes out/values/public.xml (one &lt;public&gt; per
 * resource that res/ defines, with the id of R.java), out/values/ids.xml (every pinned id name) and the folder
 * generated-r beside out/ for aapt's R.</li>
 * <li>{@code check R.java aaptR.java}: fails when aapt's R gives a resource, or a styleable, other values than R.java.</li>
 * </ul>
 */
public class ResourceIds {
    private static final Pattern FIELD = Pattern.compile(
            "public static final int(\\[\\])? (\\w+)\\s*=\\s*(\\{[^}]*\\}|[-\\w]+);");
    private static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{");
    private static final Pattern VALUE = Pattern.compile(
            "<(string-array|integer-array|string|color|dimen|array|style|attr|item|bool|integer|plurals|drawable)\\b([^>]*)>");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    private static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
    private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    public static void main(String[] a_Args) throws IOException {
        if ("pin".equals(a_Args[0])) {
            pin(Paths.get(a_Args[1]), Paths.get(a_Args[2]), Paths.get(a_Args[3]));
        } else {
            System.exit(check(read(Paths.get(a_Args[1])), read(Paths.get(a_Args[2]))) ? 0 : 1);
        }
    }

    /** type -> name -> value text ("2130968576" or "{1, 2}") */
    static Map<String, Map<String, String>> read(Path a_R) throws IOException {
        Map<String, Map<String, String>> result = new TreeMap<>();
        String text = new String(Files.readAllBytes(a_R), StandardCharsets.UTF_8).replaceAll("/\\*[\\s\\S]*?\\*/", "");
        Matcher c = CLASS.matcher(text);
        List<int[]> starts = new ArrayList<>();
        List<String> types = new ArrayList<>();
        while (c.find()) {
            starts.add(new int[] {c.end()});
            types.add(c.group(1));
        }
        for (int i = 0; i < types.size(); i++) {
            int end = i + 1 < types.size() ? starts.get(i + 1)[0] : text.length();
            Matcher f = FIELD.matcher(text.substring(starts.get(i)[0], end));
            Map<String, String> fields = new TreeMap<>();
            while (f.find()) {
                Matcher number = Pattern.compile("-?0x[0-9a-fA-F]+|-?\\d+").matcher(f.group(3).replaceAll("\\s+", ""));
                StringBuffer value = new StringBuffer();
                while (number.find()) {
                    number.appendReplacement(value, String.valueOf(Long.decode(number.group()).intValue()));
                }
                fields.put(f.group(2), number.appendTail(value).toString());
            }
            result.put(types.get(i), fields);
        }
        return result;
    }

    static void pin(Path a_R, Path a_Res, Path a_Out) throws IOException {
        Map<String, Map<String, String>> r = read(a_R);
        Map<String, TreeSet<String>> defined = new TreeMap<>();
        if (Files.exists(a_Out)) {
            try (Stream<Path> old = Files.walk(a_Out)) {
                old.sorted((x, y) -> y.compareTo(x)).forEach(p -> p.toFile().delete());
            }
        }
        List<Path> files = new ArrayList<>();
        if (Files.exists(a_Res)) {
            try (Stream<Path> all = Files.walk(a_Res)) {
                all.filter(Files::isRegularFile).forEach(files::add);
            }
        }
        for (Path file : files) {
            Path target = a_Out.resolve(a_Res.relativize(file).toString());
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            String dir = file.getParent().getFileName().toString().split("-")[0];
            String name = file.getFileName().toString();
            boolean xml = name.endsWith(".xml");
            String text = xml ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
            if (!dir.equals("values")) {
                add(defined, dir, name.replaceAll("(\\.9)?\\.[^.]+$", ""));
            } else {
                Matcher v = VALUE.matcher(text.replaceAll("<!--[\\s\\S]*?-->", ""));
                while (v.find()) {
                    Matcher n = NAME.matcher(v.group(2));
                    if (!n.find() || n.group(1).startsWith("android:")) {
                        continue;
                    }
                    String type = v.group(1);
                    if (type.endsWith("-array")) {
                        type = "array";
                    } else if (type.equals("item")) {
                        Matcher t = TYPE.matcher(v.group(2));
                        if (!t.find()) {
                            continue;
                        }
                        type = t.group(1);
                    }
                    add(defined, type, n.group(1));
                }
            }
            Matcher id = NEW_ID.matcher(text);
            while (id.find()) {
                add(defined, "id", id.group(1));
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder(pub);
        for (Map.Entry<String, TreeSet<String>> e : defined.entrySet()) {
            Map<String, String> given = r.get(e.getKey());
            for (String name : e.getValue()) {
                String value = given == null ? null : given.get(name.replace('.', '_'));
                if (value == null) {
                    continue;
                }
                pub.append("  <public type=\"").append(e.getKey()).append("\" name=\"").append(name)
                        .append("\" id=\"0x").append(Integer.toHexString(Integer.parseInt(value))).append("\"/>\n");
                if (e.getKey().equals("id")) {
                    ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                }
            }
        }
        Files.createDirectories(a_Out.resolve("values"));
        Files.createDirectories(a_Out.resolveSibling("generated-r"));
        Files.write(a_Out.resolve("values/public.xml"), (pub + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(a_Out.resolve("values/ids.xml"), (ids + "</resources>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void add(Map<String, TreeSet<String>> a_Defined, String a_Type, String a_Name) {
        a_Defined.computeIfAbsent(a_Type, k -> new TreeSet<>()).add(a_Name);
    }

    static boolean check(Map<String, Map<String, String>> a_Given, Map<String, Map<String, String>> a_Aapt) {
        Map<String, String> owners = new TreeMap<>();
        for (Map.Entry<String, Map<String, String>> type : a_Given.entrySet()) {
            if (!type.getKey().equals("styleable")) {
                type.getValue().forEach((name, value) -> owners.put(value, type.getKey() + "/" + name));
            }
        }
        boolean ok = true;
        for (Map.Entry<String, Map<String, String>> type : a_Aapt.entrySet()) {
            Map<String, String> given = a_Given.get(type.getKey());
            for (Map.Entry<String, String> field : type.getValue().entrySet()) {
                String key = type.getKey() + "/" + field.getKey();
                String expected = given == null ? null : given.get(field.getKey());
                String owner = owners.get(field.getValue());
                if (expected != null ? !expected.equals(field.getValue()) : owner != null) {
                    System.err.println("R mismatch: " + key + " = " + field.getValue() + " in aapt's R, "
                            + (expected != null ? expected + " in R.java" : "the id of " + owner + " in R.java"));
                    ok = false;
                }
            }
        }
        return ok;
    }
}
