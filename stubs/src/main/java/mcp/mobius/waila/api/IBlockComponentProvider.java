// Stand-in for WTHIT's IBlockComponentProvider: the members Tradery implements.
package mcp.mobius.waila.api;

public interface IBlockComponentProvider {
    default void appendBody(ITooltip tooltip, IBlockAccessor accessor, IPluginConfig config) {
    }
}
