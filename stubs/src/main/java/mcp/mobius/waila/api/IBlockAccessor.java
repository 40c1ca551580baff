// Stand-in for WTHIT's IBlockAccessor: the members Tradery calls.
package mcp.mobius.waila.api;

import net.minecraft.class_1657;
import net.minecraft.class_2586;

public interface IBlockAccessor {
    class_2586 getBlockEntity();

    IDataReader getData();

    class_1657 getPlayer();
}
