// Stand-in for Minecraft 1.20.1's PointOfInterestTypes (intermediary class_7477): the meeting point, which bells make.
package net.minecraft;

import java.util.Optional;

public final class class_7477 {
    public static final class_5321<class_4158> field_39292 =
            class_5321.method_29179(class_5321.method_29180(new class_2960("point_of_interest_type")), new class_2960("meeting"));
    private static final class_6880<class_4158> MEETING = new class_6880.class_6883<>(field_39292, new class_4158());

    private class_7477() {
    }

    // The point-of-interest type a block state makes, if any.
    static Optional<class_6880<class_4158>> typeFor(class_2680 state) {
        // Only one block gives a type here; the game also maps beds, job sites and others.
        return state.method_27852(class_2246.field_16332) ? Optional.of(MEETING) : Optional.empty();
    }
}
