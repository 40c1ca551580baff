/*
 * Holds a display block's owner, shown item and animation, saves them to NBT and sends them to
 * clients. Each setter calls changedAndSync. That marks the entity changed and, on the server,
 * asks the level for a block update, which reaches clients through method_38235 and method_16887.
 * Saving and the client tag share one write method, so both carry the same three fields.
 */
package dev.miderel.tradery.vending;

import com.mojang.serialization.Codec;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.config.ConfigCodecs;
import dev.miderel.tradery.registry.TraderyBlocks;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;

import org.jetbrains.annotations.Nullable;

/**
 * State for a {@link DisplayBlock}: its owner, the item shown above it, and that
 * item's animation. The block is purely decorative — it trades nothing.
 */
public class DisplayBlockEntity extends class_2586 implements OwnedBlockEntity {
    /**
     * Animations are stored through an enum codec from ConfigCodecs.
     */
    private static final Codec<DisplayAnimation> ANIMATION_CODEC = ConfigCodecs.enumCodec(DisplayAnimation.class);

    /**
     * Null until setOwner runs. DisplayBlock calls setOwner when a server player places the block.
     */
    private @Nullable AccountId owner;
    /** The item floating above the block. May be empty (nothing on display). */
    private class_1799 shown = class_1799.field_8037;
    /**
     * SPIN_BOB is also the fallback when a loaded tag has no readable animation.
     */
    private DisplayAnimation animation = DisplayAnimation.SPIN_BOB;

    public DisplayBlockEntity(class_2338 pos, class_2680 state) {
        super(TraderyBlocks.DISPLAY_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public @Nullable AccountId owner() {
        return owner;
    }

    public void setOwner(AccountId owner) {
        this.owner = owner;
        changedAndSync();
    }

    public class_1799 shown() {
        return shown;
    }

    public void setShown(class_1799 stack) {
        // Count is clamped to 1..max stack size; an empty stack clears the display.
        this.shown = stack.method_46651(Math.max(1, Math.min(stack.method_7947(), stack.method_7914())));
        // The empty test reads the original stack, so an empty input always ends as the shared
        // empty stack despite the clamp to at least 1. A count of 100 with a maximum of 64 is
        // stored as 64.
        if (stack.method_7960()) {
            this.shown = class_1799.field_8037;
        }
        changedAndSync();
    }

    public DisplayAnimation animation() {
        return animation;
    }

    public void setAnimation(DisplayAnimation animation) {
        this.animation = animation;
        changedAndSync();
    }

    private void changedAndSync() {
        method_5431();
        // The null check skips syncing before the entity is in a level. On the client, a setter
        // only marks the change.
        if (field_11863 != null && !field_11863.method_8608()) {
            // Flag 2: send the update to clients.
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    // --- NBT ------------------------------------------------------------------

    @Override
    public void method_11014(class_2487 tag) {
        super.method_11014(tag);
        // A missing or unreadable owner loads as null, leaving the display unowned.
        owner = TagCodecs.read(tag, "owner", AccountId.CODEC).orElse(null);
        // 10 is the compound tag type.
        shown = tag.method_10573("shown", 10)
                ? class_1799.method_7915(tag.method_10562("shown")) : class_1799.field_8037;
        animation = TagCodecs.read(tag, "animation", ANIMATION_CODEC).orElse(DisplayAnimation.SPIN_BOB);
    }

    @Override
    protected void method_11007(class_2487 tag) {
        super.method_11007(tag);
        // Reuses write, so saved data and the client update tag hold the same fields.
        write(tag);
    }

    private void write(class_2487 tag) {
        TagCodecs.putNullable(tag, "owner", AccountId.CODEC, owner);
        // An empty item writes no shown key, and method_11014 reads that absence back as empty.
        if (!shown.method_7960()) {
            tag.method_10566("shown", shown.method_7953(new class_2487()));
        }
        TagCodecs.put(tag, "animation", ANIMATION_CODEC, animation);
    }

    @Nullable
    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887() {
        // Starts from a fresh tag and skips the super.method_11007 step used when saving, so only
        // write's fields go to clients.
        class_2487 tag = new class_2487();
        write(tag);
        return tag;
    }
}
