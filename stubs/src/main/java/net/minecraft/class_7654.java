// Stand-in for Minecraft 1.20.1's ResourceFinder (intermediary class_7654): finds a data directory's files and maps their paths to ids.
package net.minecraft;

import java.util.Map;

public class class_7654 {
    private final String directoryName;
    private final String fileExtension;

    public class_7654(String directoryName, String fileExtension) {
        this.directoryName = directoryName;
        this.fileExtension = fileExtension;
    }

    public static class_7654 method_45114(String directoryName) {
        return new class_7654(directoryName, ".json");
    }

    public Map<class_2960, class_3298> method_45113(class_3300 resourceManager) {
        return resourceManager.method_14488(directoryName, id -> id.method_12832().endsWith(fileExtension));
    }

    public class_2960 method_45115(class_2960 path) {
        String string = path.method_12832();
        return new class_2960(path.method_12836(),
                string.substring(directoryName.length() + 1, string.length() - fileExtension.length()));
    }
}
