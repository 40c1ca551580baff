/*
 * Produces a block's model geometry cut at a fixed height, so only the part of the block below the
 * cut is drawn. get checks an identity-keyed cache; on a miss, build fetches the state's model and
 * collects its parts with a fixed seed. It wraps each part in SlicedPart, which slices the
 * face-culled and unculled quad lists once, when it is constructed. build then picks a render type
 * from the translucent flag and reads tint layers and block light from a resolver update on a
 * scratch render state. Cached entries are never removed, so one instance keeps one facade per
 * state it has seen.
 */
package dev.miderel.tradery.client.render;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A block's own model quads, cut off at a fixed height with only the part
 * below kept, together with its render type, tint layers and block light.
 * Results are cached per block state.
 */
final class FacadeSlicer {

    /**
     * Tolerance for the whole-quad y tests, so a quad that reaches the cut to within 0.0001 counts
     * as lying at it. The per-corner test further down compares against height exactly.
     */
    private static final float EPSILON = 0.0001f;
    private static final Direction[] DIRECTIONS = Direction.values();
    /** Fixed, so the model variant picked for a state stays the same. */
    private static final long MODEL_SEED = 42L;

    /** Material flag for translucent geometry. */
    private static final int TRANSLUCENT = 1;

    /**
     * parts holds SlicedPart wrappers; tints and blockLight are copied from the resolver's output
     * for that state.
     */
    record Facade(List<BlockStateModelPart> parts, RenderType renderType, int[] tints, int blockLight) {
    }

    private final float height;
    private final BlockModelResolver resolver;
    private final BlockDisplayContext displayContext = BlockDisplayContext.create();
    /**
     * Keyed by reference, so each distinct state instance gets its own entry. The height is fixed
     * per slicer, so a cached facade is always cut at the height this instance was made with.
     */
    private final Map<BlockState, Facade> cache = new IdentityHashMap<>();

    FacadeSlicer(float height, BlockModelResolver resolver) {
        this.height = height;
        this.resolver = resolver;
    }

    /**
     * build never returns null, so every state is built at most once per slicer.
     */
    Facade get(BlockState state) {
        Facade facade = cache.get(state);
        if (facade == null) {
            facade = build(state);
            cache.put(state, facade);
        }
        return facade;
    }

    private Facade build(BlockState state) {
        BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);

        List<BlockStateModelPart> parts = new ArrayList<>();
        // A fresh random source with the same seed on every build makes weighted model variants
        // resolve the same way every time.
        model.collectParts(RandomSource.create(MODEL_SEED), parts);
        parts.replaceAll(part -> new SlicedPart(part, height));

        // A model reporting the translucent flag gets the translucent item sheet; anything else is
        // drawn with the cutout sheet.
        boolean translucent = model.hasMaterialFlag(TRANSLUCENT);
        RenderType renderType = translucent
                ? Sheets.translucentBlockItemSheet()
                : Sheets.cutoutBlockItemSheet();
        // The scratch state exists only to have the resolver fill in tint layers and light;
        // copying them into the record leaves nothing shared with it.
        BlockModelRenderState scratch = new BlockModelRenderState();
        resolver.update(scratch, state, displayContext);
        return new Facade(List.copyOf(parts), renderType, scratch.tintLayers().toIntArray(), scratch.blockLightCoords);
    }

    /**
     * Every quad through {@link #slice}, keeping the source part's ambient
     * occlusion and materials.
     */
    private static final class SlicedPart implements BlockStateModelPart {

        private final BlockStateModelPart source;
        private final Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        private final List<BakedQuad> unculled;

        /**
         * Slicing happens here for all six directions plus the unculled list, so getQuads is only
         * a lookup.
         */
        SlicedPart(BlockStateModelPart source, float height) {
            this.source = source;
            for (Direction direction : DIRECTIONS) {
                culled.put(direction, slice(source.getQuads(direction), height));
            }
            unculled = slice(source.getQuads(null), height);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction direction) {
            return direction == null ? unculled : culled.get(direction);
        }

        @Override
        public boolean useAmbientOcclusion() {
            return source.useAmbientOcclusion();
        }

        @Override
        public Material.Baked particleMaterial() {
            return source.particleMaterial();
        }

        @Override
        public @BakedQuad.MaterialFlags int materialFlags() {
            return source.materialFlags();
        }
    }

    private static List<BakedQuad> slice(List<BakedQuad> quads, float height) {
        List<BakedQuad> out = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) {
            BakedQuad cut = slice(quad, height);
            if (cut != null) {
                out.add(cut);
            }
        }
        // An empty input, or one whose quads are all dropped, gives an empty list.
        return List.copyOf(out);
    }

    /**
     * The part of the quad at or below {@code height}, or {@code null} when
     * nothing of it is kept.
     *
     * <p>Corners above the cut are moved down along an edge to a neighbouring
     * corner below it, interpolating position and UV.
     */
    @Nullable
    static BakedQuad slice(BakedQuad quad, float height) {
        float lowest = Float.MAX_VALUE;
        float highest = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float y = quad.position(i).y();
            lowest = Math.min(lowest, y);
            highest = Math.max(highest, y);
        }
        // With a cut at 0.5, a side quad spanning y 0 to 0.5 is returned unchanged, as the same
        // instance.
        if (highest <= height + EPSILON) {
            return quad;
        }
        // Reached only when the quad rises above the cut, so a flat quad here lies wholly above
        // it. A top face at y 1 with a cut at 0.5 becomes a lid at y 0.5 that keeps its UVs; any
        // other flat face is dropped.
        if (highest - lowest < EPSILON) {
            /* A horizontal quad above the cut: an upward face is lowered onto
             * the cut, anything else is dropped. */
            if (quad.direction() != Direction.UP) {
                return null;
            }
            return withPositions(quad, flat(quad, height), quad);
        }
        if (lowest >= height - EPSILON) {
            return null; // entirely above the cut
        }

        Vector3fc[] positions = new Vector3fc[4];
        long[] uvs = new long[4];
        for (int i = 0; i < 4; i++) {
            Vector3fc position = quad.position(i);
            // Corners at or below the cut keep both their position and their UV.
            if (position.y() <= height) {
                positions[i] = position;
                uvs[i] = quad.packedUV(i);
                continue;
            }
            // Example with corners at y 0, 1, 1, 0 and a cut at 0.5: corner 1's lower neighbour is
            // corner 0. That gives fraction (0.5 - 0) / (1 - 0) = 0.5, so the corner lands halfway
            // up the edge, with a UV halfway between the two corners.
            int below = lowerNeighbour(quad, i, height);
            if (below < 0) {
                /* No neighbouring corner below the cut: compress the whole
                 * quad vertically instead. */
                return squeezed(quad, height, lowest, highest);
            }
            Vector3fc low = quad.position(below);
            float fraction = (height - low.y()) / (position.y() - low.y());
            positions[i] = new Vector3f(low).lerp(position, fraction);
            long lowUv = quad.packedUV(below);
            long highUv = quad.packedUV(i);
            uvs[i] = UVPair.pack(
                    lerp(UVPair.unpackU(lowUv), UVPair.unpackU(highUv), fraction),
                    lerp(UVPair.unpackV(lowUv), UVPair.unpackV(highUv), fraction));
        }
        return new BakedQuad(positions[0], positions[1], positions[2], positions[3],
                uvs[0], uvs[1], uvs[2], uvs[3],
                quad.direction(), quad.materialInfo());
    }

    private static int lowerNeighbour(BakedQuad quad, int vertex, float height) {
        int previous = (vertex + 3) % 4;
        int next = (vertex + 1) % 4;
        // Chooses the lower of the two adjacent corners; on a tie the previous corner wins.
        int lower = quad.position(previous).y() <= quad.position(next).y() ? previous : next;
        // Returns -1 when even the lower neighbour is above the cut.
        return quad.position(lower).y() <= height ? lower : -1;
    }

    private static BakedQuad squeezed(BakedQuad quad, float height, float lowest, float highest) {
        Vector3fc[] positions = new Vector3fc[4];
        // Division is safe here, because this path is reached only when the quad is not flat, so
        // highest - lowest is at least EPSILON. With lowest 0, highest 1 and a cut at 0.25 the
        // factor is 0.25, so a corner at y 1 moves to 0.25 and a corner at y 0 stays where it is.
        float factor = (height - lowest) / (highest - lowest);
        for (int i = 0; i < 4; i++) {
            Vector3fc p = quad.position(i);
            positions[i] = new Vector3f(p.x(), lowest + (p.y() - lowest) * factor, p.z());
        }
        return withPositions(quad, positions, quad);
    }

    private static Vector3fc[] flat(BakedQuad quad, float height) {
        Vector3fc[] positions = new Vector3fc[4];
        for (int i = 0; i < 4; i++) {
            Vector3fc p = quad.position(i);
            // Only y changes; x and z are kept, so the face keeps its outline.
            positions[i] = new Vector3f(p.x(), height, p.z());
        }
        return positions;
    }

    /**
     * UVs come from the third argument, and both callers pass the same quad, so the texture
     * mapping is left unchanged.
     */
    private static BakedQuad withPositions(BakedQuad quad, Vector3fc[] positions, BakedQuad uvs) {
        return new BakedQuad(positions[0], positions[1], positions[2], positions[3],
                uvs.packedUV0(), uvs.packedUV1(), uvs.packedUV2(), uvs.packedUV3(),
                quad.direction(), quad.materialInfo());
    }

    /**
     * t = 0 gives a, t = 1 gives b, and 0.5 gives their midpoint.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
