// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package com.dalderio.util.classic;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Finds the files named by path patterns: {@code ${NAME}} is replaced from the path maps and
 * {@code *} is expanded in any path segment.
 */
public class LogArchiver {

    private final String prefix;
    private final Map<String, String> pathMaps = new LinkedHashMap<>();
    private File baseDir = new File(".");

    /**
     * @param prefix prefix of every entry name in the archive
     */
    public LogArchiver(String prefix) {
        this.prefix = prefix;
    }

    /**
     * @param baseDir entry names are relative to this folder
     */
    public void setBaseDir(String baseDir) {
        this.baseDir = new File(baseDir).getAbsoluteFile();
    }

    /**
     * @param name  variable name used as {@code ${name}} in patterns
     * @param value the path it stands for
     */
    public void addReplacePathMaps(String name, String value) {
        pathMaps.put(name, value);
    }

    /**
     * @param patterns path patterns
     * @return the existing files they name, each once
     */
    public Set<File> findFiles(String[] patterns) {
        Set<File> found = new LinkedHashSet<>();
        for (String pattern : patterns) {
            for (Map.Entry<String, String> e : pathMaps.entrySet()) {
                pattern = pattern.replace("${" + e.getKey() + "}", e.getValue());
            }
            List<File> current = new ArrayList<>();
            current.add(new File(pattern.startsWith("/") ? "/" : "."));
            for (String segment : pattern.split("[/\\\\]")) {
                if (segment.isEmpty()) {
                    continue;
                }
                List<File> next = new ArrayList<>();
                for (File dir : current) {
                    if (!segment.contains("*")) {
                        next.add(new File(dir, segment));
                        continue;
                    }
                    Pattern glob = Pattern.compile(Pattern.quote(segment).replace("*", "\\E.*\\Q"));
                    File[] children = dir.listFiles((d, name) -> glob.matcher(name).matches());
                    for (int i = 0; children != null && i < children.length; i++) {
                        next.add(children[i]);
                    }
                }
                current = next;
            }
            current.stream().filter(File::isFile).map(File::getAbsoluteFile).forEach(found::add);
        }
        return found;
    }

    /**
     * @param file a file below the base folder
     * @return its name in the archive
     */
    public String entryName(File file) {
        return prefix + baseDir.toPath().relativize(file.toPath().normalize()).toString().replace('\\', '/');
    }
}
