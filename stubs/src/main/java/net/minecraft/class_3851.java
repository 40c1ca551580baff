// Stand-in for Minecraft 1.20.1's VillagerDataContainer (intermediary class_3851): the members Tradery calls.
package net.minecraft;

public interface class_3851 {
    class_3850 method_7231();

    void method_7195(class_3850 villagerData);
}
