/*
 * Wraps StructureStart.placeInChunk so that StructureSupportContext knows which structure is being
 * placed. At entry it binds the start's pieces to its structure and begins the context, and at
 * return it ends the context. Piece-level hooks, such as StructurePieceMixin and the zombie
 * dungeon stairs hook, query this context while placement runs. It also implements
 * StructureStartAccess, which lets other code clear the cached bounding box.
 */
package dev.velsadex.structurecompat.mixin;

import dev.velsadex.structurecompat.access.StructureStartAccess;
import dev.velsadex.structurecompat.world.StructureSupportContext;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StructureStart.class)
public abstract class StructureStartMixin implements StructureStartAccess {
    @Shadow
    @Final
    private Structure structure;

    @Shadow private volatile BoundingBox cachedBoundingBox;

    /**
     * With the volatile cache set to null, the next getBoundingBox call recomputes the box from
     * the current pieces rather than reusing an earlier result.
     */
    @Override
    public void velsadex$invalidateBoundingBox() {
        cachedBoundingBox = null;
    }

    @Inject(method = "placeInChunk", at = @At("HEAD"))
    private void velsadex$beginSupportPolicy(
        final WorldGenLevel level,
        final StructureManager manager,
        final ChunkGenerator generator,
        final RandomSource source,
        final BoundingBox box,
        final ChunkPos pos,
        final CallbackInfo info
    ) {
        final StructureStart start = (StructureStart) (Object) this;
        // Both calls run at HEAD, before any piece is placed, so hooks firing inside placeInChunk
        // can already see the bound pieces and the current structure.
        StructureSupportContext.bindPieces(structure, start.getPieces());
        StructureSupportContext.begin(structure);
    }

    @Inject(method = "placeInChunk", at = @At("RETURN"))
    private void velsadex$endSupportPolicy(
        final WorldGenLevel level,
        final StructureManager manager,
        final ChunkGenerator generator,
        final RandomSource source,
        final BoundingBox box,
        final ChunkPos pos,
        final CallbackInfo info
    ) {
        // Closes the context opened at HEAD, pairing one begin with one end for each placeInChunk
        // call that returns normally.
        StructureSupportContext.end();
    }
}
