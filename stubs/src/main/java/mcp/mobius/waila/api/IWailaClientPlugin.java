// Stand-in for WTHIT's IWailaClientPlugin: the members Tradery implements.
package mcp.mobius.waila.api;

public interface IWailaClientPlugin {
    void register(IClientRegistrar registrar);
}
