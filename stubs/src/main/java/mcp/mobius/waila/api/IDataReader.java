// Stand-in for WTHIT's IDataReader: the members Tradery calls.
package mcp.mobius.waila.api;

import net.minecraft.class_2487;

public interface IDataReader {
    class_2487 raw();
}
