// Stand-in for Minecraft 1.20.1's SignBlock (intermediary class_2508): a standing sign, which carries a sign block entity.
package net.minecraft;

public class class_2508 extends class_2248 implements class_2343 {
    public class_2508(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new class_2625(pos, state);
    }
}
