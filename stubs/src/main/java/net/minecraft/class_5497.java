// Stand-in for Minecraft 1.20.1's StructureProcessorList (intermediary class_5497): the members Tradery uses.
package net.minecraft;

import java.util.List;

public class class_5497 {
    private final List<class_3491> list;

    public class_5497(List<class_3491> list) {
        this.list = list;
    }

    public List<class_3491> method_31027() {
        return list;
    }
}
