// Stand-in for Minecraft's net.minecraft.locale.Language, not the real one.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/** Translation table (en_us); on first use it loads every assets/<ns>/lang/en_us.json on the class path. */
public class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Language instance;
    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) { instance = new Language(); instance.loadClassPath(); }
        return instance;
    }

    public String getOrDefault(String key) { return table.getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
    public boolean has(String key) { return table.containsKey(key); }
    /** Host-facing: add one translation. */
    public void put(String key, String value) { table.put(key, value); }
    /** Host-facing: add all entries of a lang JSON file. */
    public void load(InputStream in) {
        // Values are stored unchanged, while Minecraft rewrites %d and %f style formats in lang
        // files to %s when it loads them, so a %d entry here is shown as is by MutableComponent.
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        o.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
    }

    private void loadClassPath() {
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            File f = new File(entry);
            try {
                if (f.isDirectory()) {
                    File[] namespaces = new File(f, "assets").listFiles(File::isDirectory);
                    if (namespaces != null) for (File ns : namespaces) {
                        File lang = new File(ns, "lang/en_us.json");
                        if (lang.isFile()) try (InputStream in = new java.io.FileInputStream(lang)) { load(in); }
                    }
                } else if (f.isFile() && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(f)) {
                        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                            JarEntry je = en.nextElement();
                            if (LANG_FILE.matcher(je.getName()).matches()) try (InputStream in = jar.getInputStream(je)) { load(in); }
                        }
                    }
                }
            } catch (Exception ignored) {
                // unreadable class path entry or bad JSON: skipped
            }
        }
    }
}
