// Stand-in for Minecraft 1.20.1's Random (intermediary class_5819): the game's random source, backed by java.util.Random.
package net.minecraft;

public interface class_5819 {
    int method_43048(int bound);

    long method_43055();

    boolean method_43056();

    float method_43057();

    double method_43058();

    class_6574 method_38421();

    static class_5819 method_43047() {
        return method_43049(new java.util.Random().nextLong());
    }

    static class_5819 method_43049(long seed) {
        java.util.Random random = new java.util.Random(seed);
        return new class_5819() {
            public int method_43048(int bound) { return random.nextInt(bound); }
            public long method_43055() { return random.nextLong(); }
            public boolean method_43056() { return random.nextBoolean(); }
            public float method_43057() { return random.nextFloat(); }
            public double method_43058() { return random.nextDouble(); }
            public class_6574 method_38421() {
                long splitSeed = random.nextLong();
                // The position is mixed in as its packed long; the game's splitter hashes the
                // coordinates instead, so split values need not match the game's.
                return pos -> method_43049(splitSeed ^ pos.method_10063());
            }
        };
    }
}
