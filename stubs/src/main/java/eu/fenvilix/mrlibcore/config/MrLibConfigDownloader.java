// Stand-in for the maker's helper library (written for this project from the plug-in's calls). The real
// one fetches a plug-in's default files from the maker's config server, which can't be reached here; this
// one writes the default files that the plug-in's own jar ships into its data folder, where they are
// missing, never over an existing file.
package eu.fenvilix.mrlibcore.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;

public class MrLibConfigDownloader {
    private final Plugin plugin;

    public MrLibConfigDownloader(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Writes each missing default file; returns how many were written. */
    public int downloadConfigsSync() {
        int written = 0;
        for (String path : shippedFiles()) {
            if (new File(plugin.getDataFolder(), path).exists()) continue;
            plugin.saveResource(path, false);
            written++;
        }
        return written;
    }

    /** The data files in the plug-in's jar (or classes folder): everything but classes and plugin.yml. */
    private List<String> shippedFiles() {
        List<String> files = new ArrayList<>();
        try {
            File source = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            if (source.isDirectory()) {
                Path root = source.toPath();
                try (Stream<Path> walk = Files.walk(root)) {
                    walk.filter(Files::isRegularFile).forEach(p -> files.add(root.relativize(p).toString().replace('\\', '/')));
                }
            } else {
                try (JarFile jar = new JarFile(source)) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry entry = e.nextElement();
                        if (!entry.isDirectory()) files.add(entry.getName());
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            plugin.getLogger().warning("Could not list the default files: " + e);
        }
        files.removeIf(f -> f.endsWith(".class") || f.equals("plugin.yml") || f.startsWith("META-INF/"));
        return files;
    }
}
