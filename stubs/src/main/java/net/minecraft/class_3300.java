// Stand-in for Minecraft 1.20.1's ResourceManager (intermediary class_3300): data files found under data/<namespace>/<path>.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface class_3300 {
    Optional<class_3298> method_14486(class_2960 id);

    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate);

    /**
     * A manager over the classpath's data/ folders (folders or jars, such as the mod's own resources), then the
     * given data pack folders (each holding a data/ folder); a later source replaces an earlier one's file.
     */
    static class_3300 of(List<Path> dataPacks) {
        // Ids are ordered by their full string, namespace first. The game's Identifier order
        // compares the path first and the namespace only on a tie, so maps built here and from the
        // lookup below can list files in another order than Minecraft does.
        Map<class_2960, Path> files = new TreeMap<>(java.util.Comparator.comparing(Object::toString));
        try {
            ClassLoader loader = class_3300.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    String jar = root.getPath().substring("file:".length(), root.getPath().indexOf("!/"));
                    FileSystem zip = FileSystems.newFileSystem(Path.of(java.net.URLDecoder.decode(jar, "UTF-8")));
                    scan(zip.getPath("/data"), files);
                } else {
                    scan(Path.of(root.toURI()), files);
                }
            }
            for (Path pack : dataPacks) {
                scan(pack.resolve("data"), files);
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Couldn't list data files", e);
        }
        Map<class_2960, class_3298> resources = new TreeMap<>(java.util.Comparator.comparing(Object::toString));
        files.forEach((id, path) -> resources.put(id, new class_3298(() -> Files.newInputStream(path))));
        return new class_3300() {
            @Override
            public Optional<class_3298> method_14486(class_2960 id) {
                return Optional.ofNullable(resources.get(id));
            }

            @Override
            public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
                Map<class_2960, class_3298> found = new TreeMap<>(java.util.Comparator.comparing(Object::toString));
                resources.forEach((id, resource) -> {
                    if (id.method_12832().startsWith(startingPath + "/") && allowedPathPredicate.test(id)) {
                        found.put(id, resource);
                    }
                });
                return found;
            }
        };
    }

    // Files under data/<namespace>/<path>; names that aren't valid ids are skipped, as the game does.
    private static void scan(Path data, Map<class_2960, Path> files) throws IOException {
        if (!Files.isDirectory(data)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(data)) {
            walk.filter(Files::isRegularFile).forEach(file -> {
                Path relative = data.relativize(file);
                if (relative.getNameCount() < 2) {
                    return;
                }
                String namespace = relative.getName(0).toString();
                String path = relative.subpath(1, relative.getNameCount()).toString().replace('\\', '/');
                class_2960 id = class_2960.method_12829(namespace + ":" + path);
                if (id != null) {
                    files.put(id, file);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
