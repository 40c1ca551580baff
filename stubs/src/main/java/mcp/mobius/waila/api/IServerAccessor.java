// Stand-in for WTHIT's IServerAccessor: the members Tradery calls.
package mcp.mobius.waila.api;

import net.minecraft.class_1937;

public interface IServerAccessor<T> {
    class_1937 getWorld();

    T getTarget();
}
