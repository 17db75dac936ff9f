// Stand-in for Minecraft 1.21.1: the fluid in a block, if any.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);

    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid != null && fluid.tags.contains(tag);
    }

    public boolean isEmpty() {
        return fluid == null;
    }
}
