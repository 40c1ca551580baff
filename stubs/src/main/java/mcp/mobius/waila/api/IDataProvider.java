// Stand-in for WTHIT's IDataProvider: the server-side data hook Tradery implements.
package mcp.mobius.waila.api;

import net.minecraft.class_2586;

@FunctionalInterface
public interface IDataProvider<T extends class_2586> {
    void appendData(IDataWriter data, IServerAccessor<T> accessor, IPluginConfig config);
}
