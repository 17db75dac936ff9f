/*
 * Hook interface that lets a structure start have its bounding box invalidated.
 */
package dev.velsadex.structurecompat.access;

public interface StructureStartAccess {
    void velsadex$invalidateBoundingBox();
}
