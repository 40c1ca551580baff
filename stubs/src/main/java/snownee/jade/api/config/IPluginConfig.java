// Stand-in for Jade's IPluginConfig: passed to providers; Tradery reads nothing from it.
package snownee.jade.api.config;

public interface IPluginConfig {
}
