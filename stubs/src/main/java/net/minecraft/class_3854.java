// Stand-in for Minecraft 1.20.1's VillagerType (intermediary class_3854): the members Tradery calls.
package net.minecraft;

/**
 * Only two of the game's seven types exist here.
 */
public final class class_3854 {
    public static final class_3854 field_17071 = create("desert");
    public static final class_3854 field_17073 = create("plains");
    private final String name;

    private class_3854(String name) {
        this.name = name;
    }

    private static class_3854 create(String id) {
        return class_2378.method_10230(class_7923.field_41194, new class_2960(id), new class_3854(id));
    }

    @Override
    public String toString() {
        return name;
    }
}
