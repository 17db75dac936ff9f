// Stand-in for Minecraft 1.21.1: an NBT list.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> values = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public boolean add(Tag value) {
        return values.add(value);
    }

    public int size() {
        return values.size();
    }

    /**
     * An out-of-range index throws here; Minecraft returns an empty compound.
     */
    public CompoundTag getCompound(int index) {
        return values.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    byte elementType() {
        return values.getFirst().getId();
    }
}
