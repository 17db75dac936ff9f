/*
 * Intercepts StructurePiece.fillColumnDown, which places a column of one block downward beneath a
 * piece. It cancels the call when StructureSupportContext reports that vertical supports are
 * suppressed for this piece. The decision depends on the context opened by StructureStartMixin
 * while the owning start is placed.
 */
package dev.velsadex.structurecompat.mixin;

import dev.velsadex.structurecompat.world.StructureSupportContext;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StructurePiece.class)
public abstract class StructurePieceMixin {
    @Inject(method = "fillColumnDown", at = @At("HEAD"), cancellable = true)
    private void velsadex$disableVerticalSupports(
        final WorldGenLevel level,
        final BlockState state,
        final int x,
        final int y,
        final int z,
        final BoundingBox box,
        final CallbackInfo info
    ) {
        // Chain columns are always left in place.
        if (state.is(Blocks.CHAIN)) {
            return;
        }
        // The piece itself is the lookup key. Cancelling at HEAD skips the whole fill, so no block
        // of that column is placed.
        if (StructureSupportContext.suppressVerticalSupports(this)) {
            info.cancel();
        }
    }
}
