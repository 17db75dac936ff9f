// Stand-in for Minecraft 1.21.1: an inclusive block box, movable in place as in Minecraft.
package net.minecraft.world.level.levelgen.structure;

import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;

public class BoundingBox {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    /**
     * Inverted bounds are kept as given in this stub, whereas Minecraft's constructor logs them
     * and swaps each min and max into order, so x from 5 to 2 becomes 2 to 5.
     */
    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public static Optional<BoundingBox> encapsulatingBoxes(Iterable<BoundingBox> boxes) {
        Iterator<BoundingBox> iterator = boxes.iterator();
        if (!iterator.hasNext()) {
            return Optional.empty();
        }
        BoundingBox first = iterator.next();
        BoundingBox result = new BoundingBox(first.minX, first.minY, first.minZ, first.maxX, first.maxY, first.maxZ);
        iterator.forEachRemaining(box -> {
            result.minX = Math.min(result.minX, box.minX);
            result.minY = Math.min(result.minY, box.minY);
            result.minZ = Math.min(result.minZ, box.minZ);
            result.maxX = Math.max(result.maxX, box.maxX);
            result.maxY = Math.max(result.maxY, box.maxY);
            result.maxZ = Math.max(result.maxZ, box.maxZ);
        });
        return Optional.of(result);
    }

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxY() {
        return maxY;
    }

    public int maxZ() {
        return maxZ;
    }

    public int getXSpan() {
        return maxX - minX + 1;
    }

    public int getYSpan() {
        return maxY - minY + 1;
    }

    public int getZSpan() {
        return maxZ - minZ + 1;
    }

    public BoundingBox move(int dx, int dy, int dz) {
        minX += dx;
        minY += dy;
        minZ += dz;
        maxX += dx;
        maxY += dy;
        maxZ += dz;
        return this;
    }

    public BoundingBox moved(int dx, int dy, int dz) {
        return new BoundingBox(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public boolean intersects(BoundingBox box) {
        return maxX >= box.minX && minX <= box.maxX && maxZ >= box.minZ && minZ <= box.maxZ && maxY >= box.minY && minY <= box.maxY;
    }

    public boolean isInside(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ
                && pos.getY() >= minY && pos.getY() <= maxY;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BoundingBox box && box.minX == minX && box.minY == minY && box.minZ == minZ
                && box.maxX == maxX && box.maxY == maxY && box.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox{minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "}";
    }
}
