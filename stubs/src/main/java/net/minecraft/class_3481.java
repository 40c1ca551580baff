// Stand-in for Minecraft 1.20.1's BlockTags (intermediary class_3481): the block tags Tradery checks (members come from the block registry's tags).
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2248> field_29822 = of("dirt");
    public static final class_6862<class_2248> field_15466 = of("sand");

    private class_3481() {
    }

    private static class_6862<class_2248> of(String id) {
        return class_6862.method_40092(class_7923.field_41175.method_30517(), new class_2960(id));
    }
}
