/*
 * Decides whether a structure's vertical supports should be suppressed, using one of three
 * sources: a policy bound to a generated piece, a policy made active on the current thread between
 * begin() and end(), or the live config looked up by structure id. register() must run for a
 * Structure before bindPieces() or begin() can find its policy. Without a registered policy, both
 * methods act as if none exists, and then supports are not suppressed.
 */
package dev.velsadex.structurecompat.world;

import dev.velsadex.structurecompat.config.VelsadexConfig;
import dev.velsadex.structurecompat.config.StructureProfile;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Carries the active structure's vertical-support policy, either per thread or
 * per generated piece, so support placement can be suppressed for it.
 */
public final class StructureSupportContext {
    private static final Map<Structure, Policy> POLICIES = new ConcurrentHashMap<>();
    /**
     * Weak keys let pieces be collected once nothing else holds them; the map is also locked
     * explicitly for batch puts and reads.
     */
    private static final Map<Object, Policy> PIECE_POLICIES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadLocal<Policy> ACTIVE = new ThreadLocal<>();

    private StructureSupportContext() {
    }

    public static void register(Structure structure, ResourceLocation location, boolean verticalSupports) {
        POLICIES.put(structure, new Policy(location, verticalSupports));
    }

    /**
     * Associates a generated structure's pieces with the policy of the
     * Structure that owns them.
     */
    public static void bindPieces(Structure structure, Iterable<?> pieces) {
        Policy policy = POLICIES.get(structure);
        if (policy == null || pieces == null) {
            return;
        }
        // Holding the lock makes the whole batch appear to readers at once.
        synchronized (PIECE_POLICIES) {
            for (Object piece : pieces) {
                if (piece != null) {
                    PIECE_POLICIES.put(piece, policy);
                }
            }
        }
    }

    public static void begin(Structure structure) {
        Policy policy = POLICIES.get(structure);
        if (policy == null) {
            // Clears any leftover policy, so an unregistered structure does not inherit the
            // previous one on this thread.
            ACTIVE.remove();
            return;
        }
        ACTIVE.set(policy);
    }

    /**
     * Must be called on the same thread as begin(); otherwise the policy stays active for later
     * work on that thread.
     */
    public static void end() {
        ACTIVE.remove();
    }

    public static boolean suppressVerticalSupports() {
        Policy policy = ACTIVE.get();
        return policy != null && !policy.verticalSupports();
    }

    public static boolean suppressVerticalSupports(Object piece) {
        Policy policy;
        synchronized (PIECE_POLICIES) {
            // A binding for the piece takes precedence over the thread's active policy.
            policy = PIECE_POLICIES.get(piece);
        }
        if (policy == null) {
            policy = ACTIVE.get();
        }
        return policy != null && !policy.verticalSupports();
    }

    public static boolean suppressVerticalSupports(String structureId) {
        try {
            // Reads the config directly, ignoring registered policies; with the global switch off
            // nothing is suppressed.
            if (!VelsadexConfig.global().enabled()) {
                return false;
            }
            StructureProfile profile = VelsadexConfig.profile(ResourceLocation.parse(structureId));
            return profile.enabled() && !profile.verticalSupports();
        } catch (RuntimeException ignored) {
            // Any failure reading the config leaves supports in place.
            return false;
        }
    }

    public static ResourceLocation currentStructureId() {
        Policy policy = ACTIVE.get();
        // Null outside a begin/end pair, or after begin() for an unregistered structure.
        return policy == null ? null : policy.id();
    }

    private record Policy(ResourceLocation id, boolean verticalSupports) {
    }
}
