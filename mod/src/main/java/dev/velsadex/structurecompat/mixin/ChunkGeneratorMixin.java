/*
 * Hooks two points of chunk generation. When the generator asks a structure for its start, the
 * call is routed through StructureRelocator.generate, which gets every original argument plus the
 * chunk's StructureManager and the wrapped operation. Before a chunk is decorated, this class
 * drops any structure reference whose owner chunk lies farther from that chunk than
 * StructureRelocator.MAX_ENGINE_REFERENCE_DISTANCE. A static flag keeps the warning about dropped
 * references to at most one log line.
 */
package dev.velsadex.structurecompat.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.velsadex.structurecompat.VelsadexStructureCompat;
import dev.velsadex.structurecompat.world.StructureRelocator;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorMixin {
    /**
     * Shared by all chunks and threads. compareAndSet lets exactly one caller flip it and log,
     * even when several chunks are decorated at the same time.
     */
    private static final AtomicBoolean VELSADEX$LEGACY_REFERENCE_NOTICE = new AtomicBoolean();

    @WrapOperation(
        method = "tryGenerateStructure",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/structure/Structure;generate(Lnet/minecraft/core/RegistryAccess;Lnet/minecraft/world/level/chunk/ChunkGenerator;Lnet/minecraft/world/level/biome/BiomeSource;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;JLnet/minecraft/world/level/ChunkPos;ILnet/minecraft/world/level/LevelHeightAccessor;Ljava/util/function/Predicate;)Lnet/minecraft/world/level/levelgen/structure/StructureStart;"
        )
    )
    private StructureStart velsadex$chooseIsland(
        Structure structure,
        RegistryAccess registryAccess,
        ChunkGenerator generator,
        BiomeSource biomeSource,
        RandomState randomState,
        StructureTemplateManager templateManager,
        long seed,
        ChunkPos nominal,
        int references,
        LevelHeightAccessor height,
        Predicate<Holder<Biome>> validBiome,
        Operation<StructureStart> original,
        @Local(argsOnly = true) StructureManager structureManager
    ) {
        // Whatever StructureStart the relocator returns replaces the vanilla result. Passing
        // original lets the relocator run the vanilla generate itself.
        return StructureRelocator.generate(
            structure,
            registryAccess,
            generator,
            biomeSource,
            randomState,
            templateManager,
            seed,
            nominal,
            references,
            height,
            validBiome,
            structureManager,
            original
        );
    }

    @Inject(method = "applyBiomeDecoration", at = @At("HEAD"))
    private void velsadex$discardUnreachableReferences(
        WorldGenLevel level,
        ChunkAccess chunk,
        StructureManager structureManager,
        CallbackInfo callbackInfo
    ) {
        // Maps each structure to the packed ChunkPos longs of the chunks that hold its start.
        final Map<Structure, LongSet> current = chunk.getAllReferences();
        // Chunks with no references are left untouched, and no rewrite happens.
        if (current.isEmpty()) {
            return;
        }

        final ChunkPos target = chunk.getPos();
        // Built fresh, so a structure whose set becomes empty is dropped from the map entirely.
        final Map<Structure, LongSet> sanitized = new HashMap<>();
        int removed = 0;
        for (final Map.Entry<Structure, LongSet> entry : current.entrySet()) {
            // Copying first means iterator.remove never touches the chunk's own set. The chunk
            // only changes through setAllReferences below.
            final LongSet references = new LongOpenHashSet(entry.getValue());
            final LongIterator iterator = references.iterator();
            while (iterator.hasNext()) {
                final long owner = iterator.nextLong();
                // 8 chunks is the worldgen radius within which references can be reached.
                if (StructureRelocator.chunkDistance(target, owner)
                    > StructureRelocator.MAX_ENGINE_REFERENCE_DISTANCE) {
                    iterator.remove();
                    removed++;
                }
            }
            // Keeps only structures that still have at least one reachable owner.
            if (!references.isEmpty()) {
                sanitized.put(entry.getKey(), references);
            }
        }

        // The map is written back only when something was removed, so a chunk whose references are
        // all in range keeps its original map.
        if (removed > 0) {
            chunk.setAllReferences(sanitized);
            // Only the first removal logs. Later removals anywhere are silent.
            if (VELSADEX$LEGACY_REFERENCE_NOTICE.compareAndSet(false, true)) {
                VelsadexStructureCompat.LOGGER.warn(
                    "Removed unreachable structure references left outside Minecraft's {}-chunk worldgen radius. "
                        + "These can be remnants of ASC 0.1.2; a new test world is still recommended.",
                    StructureRelocator.MAX_ENGINE_REFERENCE_DISTANCE
                );
            }
        }
    }
}
