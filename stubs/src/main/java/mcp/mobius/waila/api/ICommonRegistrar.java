// Stand-in for WTHIT's ICommonRegistrar: the members Tradery calls.
package mcp.mobius.waila.api;

import net.minecraft.class_2586;

public interface ICommonRegistrar {
    <T extends class_2586> void blockData(IDataProvider<T> provider, Class<T> clazz);
}
