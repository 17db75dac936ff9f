/*
 * Wraps postProcess of the Better Mineshafts VerticalEntrance piece. When StructureSupportContext
 * names a bettermineshafts structure whose path starts with "mineshaft_", an IllegalStateException
 * carrying the unavailable-chunk message is caught and dropped. That piece's placement then stops
 * at the throw point instead of failing chunk generation. @Pseudo lets the mixin apply without the
 * target class on the classpath at build time.
 */
package dev.velsadex.structurecompat.mixin.compat.yung;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.velsadex.structurecompat.world.StructureSupportContext;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(
    targets = "com.yungnickyoung.minecraft.bettermineshafts.world.generator.pieces.VerticalEntrance",
    remap = false
)
public abstract class VerticalEntranceWorldgenGuardMixin {
    // For Better Mineshafts mineshafts, the "chunk unavailable" error during post-processing is swallowed.
    @WrapMethod(method = "postProcess")
    private void velsadex$guardOutOfRegionProbe(
        final WorldGenLevel level,
        final StructureManager manager,
        final ChunkGenerator generator,
        final RandomSource source,
        final BoundingBox box,
        final ChunkPos pos,
        final BlockPos entryPos,
        final Operation<Void> original
    ) {
        final ResourceLocation structure = StructureSupportContext.currentStructureId();
        // Example: an id of bettermineshafts:mineshaft_x is eligible. bettermineshafts:other,
        // another namespace, or null (no start being placed) takes the plain path.
        final boolean eligible = structure != null
            && "bettermineshafts".equals(structure.getNamespace())
            && structure.getPath().startsWith("mineshaft_");
        // Ineligible calls run without any try block, so even a matching exception propagates.
        if (!eligible) {
            original.call(level, manager, generator, source, box, pos, entryPos);
            return;
        }

        try {
            original.call(level, manager, generator, source, box, pos, entryPos);
        } catch (IllegalStateException exception) {
            final String message = exception.getMessage();
            // Only a message containing that exact text is swallowed. A null message or any other
            // text is rethrown, so unrelated state errors still fail generation.
            if (message == null || !message.contains("Requested chunk unavailable during world generation")) {
                throw exception;
            }
        }
    }
}
