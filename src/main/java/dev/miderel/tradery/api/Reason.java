package dev.miderel.tradery.api;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Why a transaction was performed — a namespaced {@code type} and an optional human {@code note}.
 */

public record Reason(class_2960 type, @Nullable String note) {

    /** Maximum length for note (truncated if longer). */
    public static final int MAX_NOTE = 256;

    public Reason {
        // Cuts to exactly MAX_NOTE characters; a 300-character note keeps its first 256. A null
        // note stays null.
        if (note != null && note.length() > MAX_NOTE) note = note.substring(0, MAX_NOTE);
    }

    /** A reason without a note. */
    public static Reason of(class_2960 type) {
        return new Reason(type, null);
    }

    /** A reason with a note. */
    public static Reason of(class_2960 type, @Nullable String note) {
        return new Reason(type, note);
    }

    /** A copy with a different note; everything else unchanged. */
    public Reason withNote(@Nullable String note) {
        // Goes through the canonical constructor, so the new note is truncated the same way.
        return new Reason(type, note);
    }

    @Nullable
    @Override
    public String note() {
        return note;
    }
    
}
