package dev.miderel.tradery.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.util.CodecSavedData;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.server.MinecraftServer;

/**
 * Persistent in-game day counter. It remembers the last day time it saw, so the count keeps advancing
 * incrementally and also moves on when the clock is set back from evening to morning.
 */
public final class DayCounter extends class_18 {
    static final String NAME = "tradery_days";
    private static final long DAY = 24000L;
    private static final long EVENING = 12000L;

    record State(long day, long lastDayTime) {
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.optionalFieldOf("day", -1L).forGetter(State::day),
                Codec.LONG.optionalFieldOf("last_day_time", -1L).forGetter(State::lastDayTime))
            .apply(i, State::new));
    }

    /**
     * The codec goes through State so missing fields load as -1, which today treats as
     * uninitialised and re-seeds from the current day time.
     */
    static final Codec<DayCounter> CODEC = State.CODEC.xmap(DayCounter::new, c -> new State(c.day, c.lastDayTime));

    public static final CodecSavedData.Factory<DayCounter> FACTORY =
        CodecSavedData.factory(NAME, CODEC, DayCounter::new);

    private long day = -1; // -1 until initialised against the current game time
    private long lastDayTime = -1;

    public DayCounter() {
    }

    private DayCounter(State state) {
        this.day = state.day();
        lastDayTime = state.lastDayTime();
    }

    public static DayCounter get(MinecraftServer server) {
        return CodecSavedData.get(server, FACTORY, NAME);
    }

    /**
     * Returns the day count for {@code dayTime}, advancing incrementally from the stored point and
     * marking the data dirty when the time moved. The first call starts from the day of {@code dayTime}.
     */
    public long today(long dayTime) {
        // Either field negative means fresh or old data; seeding from dayTime / DAY avoids
        // counting every day since the world began as elapsed here, e.g. 50000 gives day 2.
        if (day < 0 || lastDayTime < 0) {
            day = Math.max(0, dayTime / DAY);
        } else if (dayTime >= lastDayTime) {
            // Counts day boundaries crossed rather than ticks, so 23000 to 25000 adds one day and
            // 1000 to 23000 adds none.
            day += dayTime / DAY - lastDayTime / DAY;
        } else if (lastDayTime % DAY >= EVENING && dayTime % DAY < EVENING) {
            // The clock went back from evening to morning, which counts as a new day.
            day += 1;
        }
        // Only a real change marks the data dirty, so repeated calls with the same time cause no
        // save; a backwards jump still updates the stored point.
        if (dayTime != lastDayTime) {
            lastDayTime = dayTime;
            method_80(); // markDirty
        }
        return day;
    }

    public class_2487 method_75(class_2487 tag) {
        return CodecSavedData.save(CODEC, this, tag);
    }
}
