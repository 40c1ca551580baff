// Stand-in for Minecraft 1.20.1's ScreenHandlerType (intermediary class_3917): the members Tradery calls.
package net.minecraft;

public class class_3917<T extends class_1703> {
    // MERCHANT; the client's copy has no merchant of its own here.
    public static final class_3917<class_1728> field_17340 = new class_3917<>((syncId, inventory) -> new class_1728(syncId, inventory, null));

    private final class_3918<T> factory;

    public class_3917(class_3918<T> factory) {
        this.factory = factory;
    }

    public T method_17390(int syncId, class_1661 playerInventory) {
        return factory.method_17391(syncId, playerInventory);
    }

    public interface class_3918<T extends class_1703> {
        T method_17391(int syncId, class_1661 playerInventory);
    }
}
