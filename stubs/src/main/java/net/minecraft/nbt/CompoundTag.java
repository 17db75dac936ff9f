// Stand-in for Minecraft 1.21.1: an NBT compound; missing or wrong-typed keys read as "" and 0.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Tag put(String key, Tag value) {
        return values.put(key, value) instanceof Tag previous ? previous : null;
    }

    /**
     * A null value is stored and reads back as ""; Minecraft throws on a null string.
     */
    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    public long getLong(String key) {
        return values.get(key) instanceof Number value ? value.longValue() : 0L;
    }

    public int getInt(String key) {
        return values.get(key) instanceof Number value ? value.intValue() : 0;
    }

    public ListTag getList(String key, int type) {
        return values.get(key) instanceof ListTag list && (list.size() == 0 || list.elementType() == type) ? list : new ListTag();
    }
}
