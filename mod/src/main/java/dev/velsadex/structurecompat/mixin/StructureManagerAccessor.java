/*
 * Exposes StructureManager's private level field, so code holding only a StructureManager can
 * reach its LevelAccessor.
 */
package dev.velsadex.structurecompat.mixin;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureManager.class)
public interface StructureManagerAccessor {
    @Accessor("level")
    LevelAccessor velsadex$getLevel();
}
