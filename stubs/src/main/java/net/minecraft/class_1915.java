// Stand-in for Minecraft 1.20.1's Merchant (intermediary class_1915): the members Tradery calls.
package net.minecraft;

public interface class_1915 {
    void method_8259(class_1657 customer);

    class_1657 method_8257();

    class_1916 method_8264();

    void method_8262(class_1914 offer);

    int method_19269();

    boolean method_19270();

    class_3414 method_18010();
}
