// Stand-in for WTHIT's IClientRegistrar: the members Tradery calls.
package mcp.mobius.waila.api;

public interface IClientRegistrar {
    <T> void body(IBlockComponentProvider provider, Class<T> clazz);
}
