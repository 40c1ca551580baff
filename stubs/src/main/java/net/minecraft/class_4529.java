// Stand-in for Minecraft 1.20.1's TestFunction (intermediary class_4529): one game test as the runner sees it — its batch,
// name (template path), structure, tick limit, setup ticks, whether it must pass, and its body.
package net.minecraft;

import java.util.function.Consumer;

public class class_4529 {
    private final String batchId;
    private final String templatePath;
    private final String templateName;
    private final int tickLimit;
    private final long duration;
    private final boolean required;
    private final Consumer<class_4516> starter;

    public class_4529(String batchId, String templatePath, String templateName, int tickLimit, long duration,
            boolean required, Consumer<class_4516> starter) {
        this.batchId = batchId;
        this.templatePath = templatePath;
        this.templateName = templateName;
        this.tickLimit = tickLimit;
        this.duration = duration;
        this.required = required;
        this.starter = starter;
    }

    /** The test's name (its template path), as in the game. */
    @Override
    public String toString() {
        return templatePath;
    }
}
