package dev.miderel.tradery.client.screen;

import net.minecraft.class_2561;

/**
 * A screen that can show the result of a vending action as a short
 * success or failure message.
 */
public interface VendingResultView {
    /**
     * Called when a vending action answers; the message is shown in the success or failure colour.
     */
    void showResult(boolean success, class_2561 message);
}
