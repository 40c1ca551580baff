// Stand-in for Minecraft 1.20.1's Blocks (intermediary class_2246): the vanilla blocks Tradery names, registered under their ids.
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_10124 = method_9492("air", new class_2248(settings().method_9634().method_26250().method_51371().method_42327()));
    public static final class_2248 field_10340 = method_9492("stone", new class_2248(settings().method_9629(1.5F, 6.0F)));
    public static final class_2248 field_10219 = method_9492("grass_block", new class_2248(settings().method_9632(0.6F)));
    public static final class_2248 field_10566 = method_9492("dirt", new class_2248(settings().method_9632(0.5F)));
    public static final class_2248 field_10253 = method_9492("coarse_dirt", new class_2248(settings().method_9632(0.5F)));
    public static final class_2248 field_10520 = method_9492("podzol", new class_2248(settings().method_9632(0.5F)));
    public static final class_2248 field_10445 = method_9492("cobblestone", new class_2248(settings().method_9629(2.0F, 6.0F)));
    public static final class_2248 field_10161 = method_9492("oak_planks", new class_2248(settings().method_9629(2.0F, 3.0F)));
    /**
     * Water here is a plain block that returns one fixed fluid state, without the level property
     * of Minecraft's FluidBlock.
     */
    public static final class_2248 field_10382 = method_9492("water", new class_2248(settings().method_9634().method_51371().method_42327()
            .method_9632(100.0F).method_50012(class_3619.field_15971)) {
        private final class_3610 water = new class_3610(class_2960.method_12829("minecraft:water"));

        @Override
        public class_3610 method_9545(class_2680 state) { return water; }
    });
    public static final class_2248 field_10255 = method_9492("gravel", new class_2248(settings().method_9632(0.6F)));
    public static final class_2248 field_10361 = method_9492("cut_sandstone", new class_2248(settings().method_9632(0.8F)));
    public static final class_2248 field_10467 = method_9492("smooth_sandstone", new class_2248(settings().method_9629(2.0F, 6.0F)));
    public static final class_2248 field_10479 = method_9492("grass", new class_2248(settings().method_51371().method_9634().method_9618()
            .method_50012(class_3619.field_15971)));
    public static final class_2248 field_10056 = method_9492("stone_bricks", new class_2248(settings().method_9629(1.5F, 6.0F)));
    public static final class_2248 field_9989 = method_9492("mossy_cobblestone", new class_2248(settings().method_9629(2.0F, 6.0F)));
    /**
     * Snow has no layers property here, unlike Minecraft's SnowBlock.
     */
    public static final class_2248 field_10477 = method_9492("snow", new class_2248(settings().method_51371().method_9632(0.1F)));
    public static final class_2248 field_10147 = method_9492("carved_pumpkin", new class_2383(settings().method_9632(1.0F)) {
        {
            method_9590(field_10647.method_11664().method_11657(field_11177, class_2350.field_11043));
        }

        @Override
        protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
            builder.method_11667(field_11177);
        }
    });
    public static final class_2248 field_10620 = method_9492("oak_fence", new class_2354(settings().method_9629(2.0F, 3.0F)));
    public static final class_2248 field_10020 = method_9492("spruce_fence", new class_2354(settings().method_9629(2.0F, 3.0F)));
    public static final class_2248 field_10144 = method_9492("acacia_fence", new class_2354(settings().method_9629(2.0F, 3.0F)));
    public static final class_2248 field_10499 = method_9492("barrier", new class_2248(settings().method_9629(-1.0F, 3600000.8F).method_42327()
            .method_50012(class_3619.field_15972)));
    public static final class_2248 field_10359 = method_9492("hay_block", new class_2248(settings().method_9632(0.5F)));
    public static final class_2248 field_10312 = method_9492("hopper", new class_2377(settings().method_9629(3.0F, 4.8F)));
    public static final class_2248 field_10194 = method_9492("dirt_path", new class_2248(settings().method_9632(0.65F)));
    /**
     * The banner is a plain block here, with no rotation property and no block entity, unlike
     * Minecraft's BannerBlock.
     */
    public static final class_2248 field_10406 = method_9492("white_banner", new class_2248(settings().method_9634().method_9632(1.0F)));
    public static final class_2248 field_10121 = method_9492("oak_sign", new class_2508(settings().method_9634().method_9632(1.0F)));
    /**
     * These wall blocks are plain blocks, without the up and side properties of Minecraft's
     * WallBlock.
     */
    public static final class_2248 field_10625 = method_9492("cobblestone_wall", new class_2248(settings().method_9629(2.0F, 6.0F)));
    public static final class_2248 field_9990 = method_9492("mossy_cobblestone_wall", new class_2248(settings().method_9629(2.0F, 6.0F)));
    public static final class_2248 field_10252 = method_9492("stone_brick_wall", new class_2248(settings().method_9629(1.5F, 6.0F)));
    public static final class_2248 field_10630 = method_9492("sandstone_wall", new class_2248(settings().method_9632(0.8F)));
    public static final class_2248 field_16336 = method_9492("cartography_table", new class_2248(settings().method_9632(2.5F)));
    public static final class_2248 field_16332 = method_9492("bell", new class_3709(settings().method_9629(5.0F, 5.0F)
            .method_50012(class_3619.field_15971)));
    public static final class_2248 field_16541 = method_9492("lantern", new class_3749(settings().method_9632(3.5F)
            .method_9631(state -> 15).method_50012(class_3619.field_15971)));
    public static final class_2248 field_16540 = method_9492("jigsaw", new class_3748(settings().method_9629(-1.0F, 3600000.0F)
            .method_42327()));
    /**
     * The composter has no level property here, unlike Minecraft's ComposterBlock.
     */
    public static final class_2248 field_17563 = method_9492("composter", new class_2248(settings().method_9632(0.6F)));

    private static class_4970.class_2251 settings() {
        return class_4970.class_2251.method_9637();
    }

    private static class_2248 method_9492(String id, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, new class_2960(id), block);
    }
}
