// Stand-in for WTHIT's IDataWriter: the members Tradery calls.
package mcp.mobius.waila.api;

import net.minecraft.class_2487;

public interface IDataWriter {
    class_2487 raw();
}
