// Stand-in for Minecraft 1.20.1's LegacySinglePoolElement (intermediary class_3782): a single element that does not place air.
package net.minecraft;

import com.mojang.datafixers.util.Either;

public class class_3782 extends class_3781 {
    protected class_3782(Either<class_2960, class_3499> location, class_6880<class_5497> processors,
            class_3785.class_3786 projection) {
        super(location, processors, projection);
    }

    @Override
    boolean placesAir() {
        return false;
    }
}
