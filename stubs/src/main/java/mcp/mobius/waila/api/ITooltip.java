// Stand-in for WTHIT's ITooltip: the members Tradery calls.
package mcp.mobius.waila.api;

import net.minecraft.class_2561;

public interface ITooltip {
    void addLine(class_2561 line);
}
