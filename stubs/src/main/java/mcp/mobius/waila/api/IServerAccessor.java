// Stand-in for WTHIT's IServerAccessor: the members Tradery calls.
package mcp.mobius.waila.api;

import net.minecraft.class_3218;

public interface IServerAccessor<T> {
    class_3218 getLevel();

    T getTarget();
}
