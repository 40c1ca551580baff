// Stand-in for Jade's BlockAccessor: the members Tradery calls.
package snownee.jade.api;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;

public interface BlockAccessor {
    class_1937 getLevel();

    class_1657 getPlayer();

    class_2487 getServerData();

    class_2586 getBlockEntity();

    class_2338 getPosition();
}
