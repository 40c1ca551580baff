package dev.miderel.tradery.client.render;

import dev.miderel.tradery.vending.CounterSettings;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.Direction;

/** The displayed items and facing direction of a counter, fixed between extraction and submission. */
public class CounterRenderState extends BlockEntityRenderState {
    /** Created lazily and reused between frames. */
    private final ItemStackRenderState[] items = new ItemStackRenderState[CounterSettings.MAX_OFFERS];
    /** Which of {@link #items} are currently standing on the shelves. */
    public final boolean[] shown = new boolean[CounterSettings.MAX_OFFERS];
    /** Where the counter faces, taken from the block state. */
    public Direction facing = Direction.NORTH;

    /**
     * Index must be 0 to 5; the state at an index is created on first use and kept afterwards.
     */
    public ItemStackRenderState item(int index) {
        ItemStackRenderState state = items[index];
        if (state == null) {
            state = new ItemStackRenderState();
            items[index] = state;
        }
        return state;
    }
}
