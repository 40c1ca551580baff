// Stand-in for WTHIT's IWailaCommonPlugin: the members Tradery implements.
package mcp.mobius.waila.api;

public interface IWailaCommonPlugin {
    void register(ICommonRegistrar registrar);
}
