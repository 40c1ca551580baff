// Stand-in for WTHIT's IPluginConfig: passed to providers; Tradery reads nothing from it.
package mcp.mobius.waila.api;

public interface IPluginConfig {
}
