// Stand-in for Minecraft 1.21.1: structure templates (none in the stand-in).
package net.minecraft.world.level.levelgen.structure.templatesystem;

/**
 * Empty here, unlike Minecraft's, which loads templates.
 */
public class StructureTemplateManager {
}
