// Stand-in for Minecraft 1.20.1's ClientConnection (intermediary class_2535): a player's network connection, here only its side
// and a netty handler, so it can sit in a channel pipeline.
package net.minecraft;

import io.netty.channel.ChannelInboundHandlerAdapter;

public class class_2535 extends ChannelInboundHandlerAdapter {
    private final class_2598 side;

    public class_2535(class_2598 side) {
        this.side = side;
    }
}
