/*
 * Declares a packet type that reports its id and writes its own contents to a buffer.
 */
package dev.miderel.tradery.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public interface TraderyPacket {

	class_2960 id();

	void write(class_2540 buf);
}
