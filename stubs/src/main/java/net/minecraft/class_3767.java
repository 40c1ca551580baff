// Stand-in for Minecraft 1.20.1's RaidManager (intermediary class_3767): the raids of a world.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class class_3767 {
    private final List<class_3765> raids = new ArrayList<>();

    // startRaid: Bad Omen isn't modelled, so a raid starts where the player stands unless one is already there.
    @Nullable
    public class_3765 method_16540(class_3222 player) {
        class_2338 pos = player.method_24515();
        class_3765 raid = method_19209(pos, 9216);
        if (raid == null) {
            raid = new class_3765(raids.size() + 1, player.method_51469(), pos);
            raids.add(raid);
        }
        return raid;
    }

    // getRaidAt: the nearest raid not stopped whose centre is within the squared distance.
    @Nullable
    public class_3765 method_19209(class_2338 pos, int searchDistance) {
        class_3765 found = null;
        double best = searchDistance;
        for (class_3765 raid : raids) {
            double distance = raid.method_16495().method_10262(pos);
            if (!raid.method_20022() && distance < best) {
                found = raid;
                best = distance;
            }
        }
        return found;
    }
}
