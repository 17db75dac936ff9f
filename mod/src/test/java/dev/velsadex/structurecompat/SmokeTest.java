package dev.velsadex.structurecompat;

import static org.junit.jupiter.api.Assertions.*;

import dev.velsadex.structurecompat.access.StructureStartAccess;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.junit.jupiter.api.Test;

class SmokeTest {
    @Test
    void woven() {
        assertTrue(StructureStartAccess.class.isAssignableFrom(StructureStart.class));
    }
}
