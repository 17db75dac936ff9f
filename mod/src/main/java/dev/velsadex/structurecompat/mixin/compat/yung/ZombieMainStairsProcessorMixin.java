/*
 * Cancels Better Dungeons' ZombieMainStairsProcessor.setColumn while StructureSupportContext
 * reports that vertical supports are suppressed for betterdungeons:zombie_dungeon. With @Pseudo
 * and require = 0, an absent class or method leaves nothing injected instead of raising an error.
 */
package dev.velsadex.structurecompat.mixin.compat.yung;

import dev.velsadex.structurecompat.world.StructureSupportContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
    targets = "com.yungnickyoung.minecraft.betterdungeons.world.processor.zombie_dungeon.ZombieMainStairsProcessor",
    remap = false
)
public abstract class ZombieMainStairsProcessorMixin {
    /**
     * A full JVM descriptor, matched literally because remap = false. If the target's parameter
     * types change, the descriptor no longer matches, and require = 0 lets the injection lapse
     * without notice.
     */
    private static final String SET_COLUMN =
        "setColumn" +
        "(Lnet/minecraft/world/level/LevelReader;" +
        "Lcom/yungnickyoung/minecraft/yungsapi/api/world/randomize/BlockStateRandomizer;" +
        "Lnet/minecraft/core/BlockPos;" +
        "Lnet/minecraft/util/RandomSource;)V";

    // Skips the stairs support column while vertical supports are suppressed for zombie dungeons.
    @Inject(
        method = SET_COLUMN,
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private void velsadex$disableColumn(final CallbackInfo info) {
        // Queried by structure id string rather than by piece, unlike StructurePieceMixin. The
        // answer depends on the context StructureStartMixin opened for the start being placed.
        if (StructureSupportContext.suppressVerticalSupports("betterdungeons:zombie_dungeon")) {
            info.cancel();
        }
    }
}
