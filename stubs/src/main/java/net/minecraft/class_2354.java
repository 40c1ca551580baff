// Stand-in for Minecraft 1.20.1's FenceBlock (intermediary class_2354): a fence that can join north.
package net.minecraft;

public class class_2354 extends class_2310 {
    public class_2354(class_4970.class_2251 settings) {
        super(settings);
        method_9590(field_10647.method_11664().method_11657(field_10905, false));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_10905);
    }
}
