/*
 * Relocates a structure's start onto a nearby island, or falls back, by wrapping the original
 * start-creation operation. generate first screens by config, profile, worker thread, dimension
 * and a deterministic chance roll. It then asks IslandCache for an island map and a ranked list of
 * candidate anchors. Unless the strategy is GENERATE_THEN_TRANSLATE, it regenerates the structure
 * at each anchor's chunk, may re-centre it, moves its pieces vertically, and checks area,
 * footprint, reference reach, already generated chunks and PlacementReservations. Failing that, it
 * may generate once at the nominal chunk and translate those pieces onto an anchor. Mandatory
 * structures then fall back to the original start, others to global.fallback, and DecisionStats
 * feeds one summary log line.
 */
package dev.velsadex.structurecompat.world;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.velsadex.structurecompat.VelsadexStructureCompat;
import dev.velsadex.structurecompat.access.StructureStartAccess;
import dev.velsadex.structurecompat.config.VelsadexConfig;
import dev.velsadex.structurecompat.config.AquaticPlacement;
import dev.velsadex.structurecompat.config.GenerationStrategy;
import dev.velsadex.structurecompat.config.GlobalConfig;
import dev.velsadex.structurecompat.config.StructureMode;
import dev.velsadex.structurecompat.config.StructureProfile;
import dev.velsadex.structurecompat.island.IslandAnchor;
import dev.velsadex.structurecompat.island.IslandCache;
import dev.velsadex.structurecompat.island.IslandCandidate;
import dev.velsadex.structurecompat.island.IslandInfo;
import dev.velsadex.structurecompat.island.IslandMap;
import dev.velsadex.structurecompat.island.IslandPlacementValidator;
import dev.velsadex.structurecompat.mixin.ChunkMapAccessor;
import dev.velsadex.structurecompat.mixin.ServerChunkCacheAccessor;
import dev.velsadex.structurecompat.mixin.StructureManagerAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class StructureRelocator {
	/**
	 * Hard cap in chunks that referencesReachable applies on top of the configured relocation
	 * limit, so a placed box is never accepted if it reaches more than 8 chunks from its source
	 * chunk.
	 */
	public static final int MAX_ENGINE_REFERENCE_DISTANCE = 8;
	/**
	 * One-shot warning flags: compareAndSet lets only the first thread that sees the condition log
	 * it, so the worker-thread and biome-probe warnings appear once per run.
	 */
	private static final AtomicBoolean DISTANT_HORIZONS_NOTICE = new AtomicBoolean();
	private static final AtomicBoolean BIOME_PROBE_NOTICE = new AtomicBoolean();
	/**
	 * Concurrent key sets ("id@dimension" and "id@exceptionClass") so each combination is logged
	 * once, even when several worldgen threads hit it at the same time.
	 */
	private static final Set<String> DIMENSION_NOTICES = ConcurrentHashMap.newKeySet();
	private static final Set<String> GENERATION_EXCEPTION_NOTICES = ConcurrentHashMap.newKeySet();
	/**
	 * Accepts every biome; used only for the second, relaxed generation attempt of mandatory
	 * structures.
	 */
	private static final Predicate<Holder<Biome>> ANY_BIOME = biome -> true;

	private StructureRelocator(){}

	/**
	 * Returns the original start, a start whose pieces now sit over an island anchor, or
	 * INVALID_START. Every generation goes through call with the same argument order as original.
	 * structureManager is used only to reach its level.
	 */
	public static StructureStart generate(Structure structure, RegistryAccess registryAccess, ChunkGenerator generator,
										  BiomeSource biomeSource, RandomState randomState, StructureTemplateManager templateManager,
										  long seed, ChunkPos startChunk, int references, LevelHeightAccessor levelHeightAccessor,
										  Predicate<Holder<Biome>> validBiome, StructureManager structureManager,
										  Operation<StructureStart> original){
		GlobalConfig config = VelsadexConfig.global();
		ResourceLocation id = registryAccess.registryOrThrow(Registries.STRUCTURE).getKey(structure);
		// An unregistered structure or a globally disabled config passes straight through to the
		// original operation with unchanged arguments.
		if(id == null || !config.enabled()) return call(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, startChunk, references, levelHeightAccessor, validBiome);
		StructureProfile profile = VelsadexConfig.profile(id);
		if(!profile.enabled()) return call(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, startChunk, references, levelHeightAccessor, validBiome);
		// The profile's vertical-support setting is registered for this structure before any
		// generation below runs.
		StructureSupportContext.register(structure, id, profile.verticalSupports());
		LevelAccessor structureLevel = ((StructureManagerAccessor)structureManager).velsadex$getLevel();
		// On auxiliary worldgen threads no island scan is done at all. The fallback setting alone
		// picks between the original start and no start.
		if(isDistantHorizonsWorldgen(structureLevel)){
			if(DISTANT_HORIZONS_NOTICE.compareAndSet(false, true)) VelsadexStructureCompat.LOGGER.warn("Distant Horizons auxiliary world generation detected. Island scanning is disabled in DH worker threads to prevent chunk-generation stalls; global.fallback={} applies to DH LOD structures.", config.fallback());
			if(config.fallback().equalsIgnoreCase("vanilla")) return call(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, startChunk, references, levelHeightAccessor, validBiome);
			return StructureStart.INVALID_START;
		}
		ServerLevel level = serverLevel(structureLevel);
		// Without a server level the dimension is "unknown". dimensionAllows then lets everything
		// through, and the index, generated-chunk and registration steps below are skipped.
		String dimension = level == null ? "unknown" : RelocationIndex.dimensionId(level);
		if(!dimensionAllows(id, dimension)){
			if(config.logDecisions() && DIMENSION_NOTICES.add(id + "@" + dimension)) VelsadexStructureCompat.LOGGER.info("{} is not valid in {}; skipping ASC search", id, dimension);
			return StructureStart.INVALID_START;
		}
		if(level != null) RelocationIndex.get(level);
		boolean mandatory = profile.mandatory();
		// Mandatory structures skip the roll. The roll is a pure function of seed, chunk and id,
		// so repeated calls for the same start always agree.
		if(!mandatory && !passesChance(seed, startChunk, id, profile.chanceMultiplier())) return StructureStart.INVALID_START;
		IslandMap islands = IslandCache.get(generator, randomState, levelHeightAccessor, startChunk, seed, config);
		List<IslandCandidate> candidates = islands.ranked(startChunk, profile, config.searchRadius(), config.maxRelocationChunks(), profile.minRadius(), config.maxAnchorsPerIsland(), mandatory);
		DecisionStats stats = new DecisionStats(islands.islands().size(), candidates.size());
		// Mandatory structures get a floor of 64 generation attempts. For example, maxAttempts 20
		// gives 64 when mandatory and 20 otherwise.
		int generationAttemptLimit = mandatory ? Math.max(64, config.maxAttempts()) : config.maxAttempts();
		GenerationStrategy strategy = effectiveStrategy(id, profile.generationStrategy());
		boolean regeneratedValid = false;
		// Both flags depend only on the id and profile and are fixed for the whole call. They
		// switch on the per-piece sizing, vertical and footprint paths.
		boolean mineshaftStrategy = isYungsBetterMineshaft(id);
		boolean fullUndergroundContainment = isPieceAwareUnderground(id, profile);
		// The labelled regeneration loop runs only when the strategy is not
		// GENERATE_THEN_TRANSLATE. break candidateLoop exits both loops once the attempt limit is
		// hit.
		if(strategy != GenerationStrategy.GENERATE_THEN_TRANSLATE) candidateLoop:
		for(IslandCandidate candidate : candidates){
			IslandInfo island = candidate.island();
			for(IslandAnchor anchor : candidate.anchors()){
				stats.anchors++;
				ChunkPos shardStart = anchor.startChunk();
				// Anchors beyond the relocation limit (Chebyshev chunk distance) are dropped
				// before any generation is spent on them.
				if(chunkDistance(startChunk, shardStart.toLong()) > config.maxRelocationChunks()){
					stats.distanceRejected++;
					continue;
				}
				// A single biome sample at the anchor is a cheap pre-check before a full
				// generation. Mandatory structures skip it because a failed biome check is retried
				// with ANY_BIOME anyway.
				if(!mandatory && !biomeAllowedAtAnchor(biomeSource, randomState, anchor, profile, validBiome)){
					stats.rejectGeneration(GenerationRejection.BIOME_MISMATCH, false);
					continue;
				}
				// The limit is checked before each generation pair, so an anchor rejected by
				// distance or biome costs no attempt.
				if(stats.attempts >= generationAttemptLimit) break candidateLoop;
				// A fresh start is generated with the anchor's chunk as its start chunk, so the
				// structure lays out its own pieces at that spot.
				GenerationOutcome localOutcome = generateAt(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, shardStart, references, levelHeightAccessor, validBiome, id);
				stats.attempts++;
				// A mandatory structure whose biome-checked generation fails gets a second try
				// with every biome accepted; both count as attempts.
				if(!localOutcome.valid() && mandatory){
					localOutcome = generateAt(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, shardStart, references, levelHeightAccessor, ANY_BIOME, id);
					stats.attempts++;
				}
				if(!localOutcome.valid()){
					stats.rejectGeneration(localOutcome.rejection(), false);
					continue;
				}
				// Set as soon as any regeneration yields a valid start, even if every later check
				// rejects it. This stops the AUTO strategy from trying translation afterwards.
				regeneratedValid = true;
				StructureStart localStart = localOutcome.start();
				BoundingBox rawBox = StructurePiece.createBoundingBox(localStart.getPieces().stream());
				ChunkPos generatedShardStart = shardStart;
				// The generated box's centre may be far from the anchor. centeredTarget gives the
				// start chunk that puts the centre on the anchor, and only when that chunk differs
				// is a second generation run there.
				ChunkPos centeredStart = centeredTarget(shardStart, structure.adjustBoundingBox(rawBox), anchor);
				if(!centeredStart.equals(shardStart)){
					if(chunkDistance(startChunk, centeredStart.toLong()) > config.maxRelocationChunks()){
						stats.distanceRejected++;
						continue;
					}
					// The biome is re-checked at the middle block of the centred chunk, at the
					// same mode-dependent Y as the anchor check.
					if(!mandatory && !biomeAllowedAt(biomeSource, randomState, centeredStart.getMiddleBlockX(), sampleBiomeY(anchor, profile), centeredStart.getMiddleBlockZ(), validBiome)){
						stats.rejectGeneration(GenerationRejection.BIOME_MISMATCH, false);
						continue;
					}
					if(stats.attempts >= generationAttemptLimit) break candidateLoop;
					// The centred generation replaces localStart, and rawBox is recomputed because
					// the layout at the new chunk can differ from the first one.
					GenerationOutcome centeredOutcome = generateAt(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, centeredStart, references, levelHeightAccessor, validBiome, id);
					stats.attempts++;
					if(!centeredOutcome.valid() && mandatory){
						centeredOutcome = generateAt(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, centeredStart, references, levelHeightAccessor, ANY_BIOME, id);
						stats.attempts++;
					}
					if(!centeredOutcome.valid()){
						stats.rejectGeneration(centeredOutcome.rejection(), false);
						continue;
					}
					localStart = centeredOutcome.start();
					generatedShardStart = centeredStart;
					rawBox = StructurePiece.createBoundingBox(localStart.getPieces().stream());
				}
				BoundingBox box = structure.adjustBoundingBox(rawBox);
				// The trial-chambers path sizes the island need by its largest single piece. Every
				// other structure uses the whole adjusted box plus margin.
				int capacity = fullUndergroundContainment ? pieceRequiredRadius(localStart.getPieces(), profile) : requiredRadius(box, profile);
				// Mandatory structures skip the island-area test, as with the biome test.
				if(!mandatory && !island.hasAreaFor(capacity, profile)){
					stats.areaRejected++;
					continue;
				}
				// In SURFACE mode the regenerated start keeps the Y it was generated at; this only
				// counts it.
				if(profile.mode() == StructureMode.SURFACE) stats.surfaceYPreserved++;
				else if(fullUndergroundContainment){
					// Pieces are moved vertically here, before validation, so validatePieces below
					// receives the already moved pieces with zero offsets. A rejected start is
					// simply dropped, because the next anchor regenerates from scratch.
					VerticalPlacement vertical = pieceVerticalPlacement(localStart.getPieces(), box, anchor, profile);
					if(!vertical.accepted()){
						stats.verticalRejected++;
						continue;
					}
					move(localStart, 0, vertical.dy(), 0);
				}
				else if(!fitVertically(localStart, box, anchor, profile)){
					stats.verticalRejected++;
					continue;
				}
				// Recomputed from the moved pieces, so every later check sees the final position.
				BoundingBox placedBox = structure.adjustBoundingBox(StructurePiece.createBoundingBox(localStart.getPieces().stream()));
				IslandPlacementValidator.FootprintResult shardFootprint;
				// Only non-surface, non-piece-aware structures are validated as a single box.
				// SURFACE and trial-chambers placements are checked piece by piece.
				if(profile.mode() != StructureMode.SURFACE && !fullUndergroundContainment) shardFootprint = IslandPlacementValidator.validate(generator, randomState, levelHeightAccessor, placedBox, anchor, island, profile, config);
				else{
					stats.pieceFootprintChecks++;
					shardFootprint = IslandPlacementValidator.validatePieces(generator, randomState, levelHeightAccessor, localStart.getPieces(), 0, 0, 0, anchor, island, profile, config, false, fullUndergroundContainment);
				}
				if(!shardFootprint.accepted()){
					stats.footprintRejected++;
					logFootprintRejection(config, id, island, anchor, shardFootprint);
					continue;
				}
				// Every chunk the final box touches must stay within reference range of the source
				// chunk; see referencesReachable.
				if(!referencesReachable(startChunk, placedBox, config.maxRelocationChunks())){
					stats.referenceRejected++;
					continue;
				}
				// A placement may not reach into a chunk already fully generated, other than the
				// source chunk.
				if(level != null && containsPreviouslyGeneratedChunk(level, startChunk, placedBox)){
					stats.generatedChunkRejected++;
					continue;
				}
				// Reservation is the last check. A false from PlacementReservations counts as a
				// conflict for this dimension, and the start is registered with the index only
				// after it is reserved.
				RelocationIndex.Entry reservation = RelocationIndex.Entry.of(id, startChunk, placedBox);
				if(!PlacementReservations.reserve(dimension, reservation, placedBox, startChunk.toLong())){
					stats.conflictRejected++;
					continue;
				}
				if(level != null) RelocationIndex.register(level, reservation);
				logSuccess(config, id, startChunk, generatedShardStart, island, anchor, shardFootprint, candidate, "regenerate_at_target");
				// The regenerated start already lies at its target, so it is returned as is.
				return localStart;
			}
		}
		// Translation runs when forced by strategy, or under AUTO for non-surface structures when
		// no regenerated start was valid at all.
		if(strategy == GenerationStrategy.GENERATE_THEN_TRANSLATE || (strategy == GenerationStrategy.AUTO && profile.mode() != StructureMode.SURFACE && !regeneratedValid)){
			// One nominal generation at the original start chunk; the same pieces are then tried
			// against every anchor.
			GenerationOutcome nominalOutcome = generateAt(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, startChunk, references, levelHeightAccessor, validBiome, id);
			stats.attempts++;
			stats.nominalGenerationAttempts++;
			if(!nominalOutcome.valid() && mandatory){
				nominalOutcome = generateAt(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, startChunk, references, levelHeightAccessor, ANY_BIOME, id);
				stats.attempts++;
				stats.nominalGenerationAttempts++;
			}
			if(nominalOutcome.valid()){
				StructureStart localStart = nominalOutcome.start();
				BoundingBox rawBox = StructurePiece.createBoundingBox(localStart.getPieces().stream());
				BoundingBox footprintBox = structure.adjustBoundingBox(rawBox);
				translationLoop:
				for(IslandCandidate candidate : candidates){
					IslandInfo island = candidate.island();
					for(IslandAnchor anchor : candidate.anchors()){
					// Translation has its own counter against the same limit. It performs no
					// generation per anchor, so each anchor costs one count.
					if(stats.translationAttempts >= generationAttemptLimit) break translationLoop;
					stats.translationAttempts++;
					stats.anchors++;
					// For the ids matched by isYungsBetterMineshaft the biome pre-check is skipped
					// and counted as bypassed instead.
					if(!mandatory && !mineshaftStrategy && !biomeAllowedAtAnchor(biomeSource, randomState, anchor, profile, validBiome)){
						stats.rejectGeneration(GenerationRejection.BIOME_MISMATCH, false);
						continue;
					}
					if(!mandatory && mineshaftStrategy) stats.translationBiomeBypassed++;
					// This horizontal shift puts the footprint centre on the anchor. For example,
					// a footprint centre at x=100 and an anchor at x=260 give dx=160.
					int dx = anchor.x() - centerX(footprintBox), dz = anchor.z() - centerZ(footprintBox);
					BoundingBox shiftedBox = shifted(rawBox, dx, 0, dz);
					// Only a shifted copy of the box is tested. localStart is shared by all
					// anchors, so its pieces must not move until every check has passed.
					VerticalPlacement vertical = translationVerticalPlacement(id, localStart.getPieces(), shiftedBox, anchor, profile);
					if(!vertical.accepted()){
						stats.verticalRejected++;
						continue;
					}
					if(mineshaftStrategy && profile.mode() == StructureMode.UNDERGROUND && profile.relaxedUnderground()) stats.mineshaftVerticalRelaxed++;
					BoundingBox placedBox = structure.adjustBoundingBox(vertical.box());
					// Mineshaft-style ids are sized by their largest piece. Others use the placed
					// box plus margin.
					int capacity = mineshaftStrategy ? pieceRequiredRadius(localStart.getPieces(), profile) : requiredRadius(placedBox, profile);
					if(!mandatory && !island.hasAreaFor(capacity, profile)){
						stats.areaRejected++;
						continue;
					}
					IslandPlacementValidator.FootprintResult footprint;
					if(mineshaftStrategy){
						stats.pieceFootprintChecks++;
						// The pieces are still at their nominal position, so the full dx, dy, dz
						// offset is handed to the validator.
						footprint = IslandPlacementValidator.validatePieces(generator, randomState, levelHeightAccessor, localStart.getPieces(), dx, vertical.dy(), dz, anchor, island, profile, config, true, false);
					}else footprint = IslandPlacementValidator.validate(generator, randomState, levelHeightAccessor, placedBox, anchor, island, profile, config);
					if(!footprint.accepted()){
						stats.footprintRejected++;
						logFootprintRejection(config, id, island, anchor, footprint);
						continue;
					}
					if(!referencesReachable(startChunk, placedBox, config.maxRelocationChunks())){
						stats.referenceRejected++;
						continue;
					}
					if(level != null && containsPreviouslyGeneratedChunk(level, startChunk, placedBox)){
						stats.generatedChunkRejected++;
						continue;
					}
					RelocationIndex.Entry reservation = RelocationIndex.Entry.of(id, startChunk, placedBox);
					if(!PlacementReservations.reserve(dimension, reservation, placedBox, startChunk.toLong())){
						stats.conflictRejected++;
						continue;
					}
					// This is the only place the translated start is mutated, after the
					// reservation has succeeded.
					move(localStart, dx, vertical.dy(), dz);
					// The reported target is the chunk holding the placed box's centre. The right
					// shift floors, so block -1 lands in chunk -1.
					ChunkPos target = new ChunkPos(centerX(placedBox) >> 4, centerZ(placedBox) >> 4);
					if(level != null) RelocationIndex.register(level, reservation);
					logSuccess(config, id, startChunk, target, island, anchor, footprint, candidate, "generate_then_translate");
					return localStart;
					}
				}
			}
			else stats.rejectGeneration(nominalOutcome.rejection(), true);
		}
		// Reached only when no anchor produced a placement; one line sums up every counter for
		// this decision.
		if(config.logDecisions()) VelsadexStructureCompat.LOGGER.info("{}: no placement around {} (islands={}, reachableIslands={}, anchors={}, attempts={}, translationAttempts={}, nominalAttempts={}, translationBiomeBypassed={}, mineshaftVerticalRelaxed={}, surfaceYPreserved={}, pieceFootprintChecks={}, distance={}, generation={}, biomeMismatch={}, invalidTargetStart={}, invalidNominalStart={}, emptyPieces={}, generationExceptions={}, area={}, vertical={}, footprint={}, references={}, generatedChunks={}, conflicts={})", id, startChunk, stats.islands, stats.reachableIslands, stats.anchors, stats.attempts, stats.translationAttempts, stats.nominalGenerationAttempts, stats.translationBiomeBypassed, stats.mineshaftVerticalRelaxed, stats.surfaceYPreserved, stats.pieceFootprintChecks, stats.distanceRejected, stats.generationRejected, stats.biomeMismatch, stats.invalidTargetStart, stats.invalidNominalStart, stats.emptyPieces, stats.generationExceptions, stats.areaRejected, stats.verticalRejected, stats.footprintRejected, stats.referenceRejected, stats.generatedChunkRejected, stats.conflictRejected);
		// A mandatory structure keeps its original start, first with the real biome predicate and
		// then with every biome accepted.
		if(mandatory){
			StructureStart guaranteed = call(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, startChunk, references, levelHeightAccessor, validBiome);
			if(!guaranteed.isValid()) guaranteed = call(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, startChunk, references, levelHeightAccessor, ANY_BIOME);
			if(guaranteed.isValid()){
				VelsadexStructureCompat.LOGGER.warn("{} could not be fully contained in a nearby island; preserving the mandatory vanilla start at {}", id, startChunk);
				return guaranteed;
			}
			// Even then the code falls through to the fallback below rather than returning here.
			VelsadexStructureCompat.LOGGER.error("Mandatory structure {} returned an invalid start even with the biome predicate relaxed at {}", id, startChunk);
		}
		// "vanilla" (matched case-insensitively) re-runs the original operation; any other value
		// yields no start.
		if(config.fallback().equalsIgnoreCase("vanilla")) return call(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, startChunk, references, levelHeightAccessor, validBiome);
		return StructureStart.INVALID_START;
	}

	/**
	 * Only AUTO is rewritten: the mineshaft-style ids and vanilla buried treasure become
	 * GENERATE_THEN_TRANSLATE, and every other AUTO stays AUTO.
	 */
	private static GenerationStrategy effectiveStrategy(ResourceLocation id, GenerationStrategy configured){
		if(configured != GenerationStrategy.AUTO) return configured;
		if(isYungsBetterMineshaft(id)) return GenerationStrategy.GENERATE_THEN_TRANSLATE;
		// Buried treasure is generated once at its nominal chunk and then translated onto an island.
		if("minecraft".equals(id.getNamespace()) && "buried_treasure".equals(id.getPath())) return GenerationStrategy.GENERATE_THEN_TRANSLATE;
		return configured;
	}

	/**
	 * Chooses the ids that take the translation path with per-piece sizing and footprint checks, a
	 * biome bypass and, when relaxed underground is set, the weighted-median vertical rule. The
	 * first test matches the bettermineshafts namespace with paths starting "mineshaft_".
	 */
	private static boolean isYungsBetterMineshaft(ResourceLocation id){
		if("bettermineshafts".equals(id.getNamespace()) && id.getPath().startsWith("mineshaft_")) return true;
		// Integrated Villages structures, except the airship, pirate and sunken variants, are handled the same way.
		if("integrated_villages".equals(id.getNamespace()) && !"airship_village".equals(id.getPath()) && !"pirate_village".equals(id.getPath()) && !"sunken_village".equals(id.getPath())) return true;
		return false;
	}

	/**
	 * Only vanilla trial_chambers in UNDERGROUND mode gets per-piece sizing, weighted-median
	 * vertical placement and full per-piece containment.
	 */
	private static boolean isPieceAwareUnderground(ResourceLocation id, StructureProfile profile){
		return profile.mode() == StructureMode.UNDERGROUND && "minecraft".equals(id.getNamespace()) && "trial_chambers".equals(id.getPath());
	}

	/**
	 * A start counts as valid only when it is non-null and reports itself valid. The rejection is
	 * NONE for a valid start.
	 */
	private record GenerationOutcome(StructureStart start, GenerationRejection rejection){
		private boolean valid(){ return this.start != null && this.start.isValid(); }
	}

	/**
	 * The failure categories that DecisionStats tallies.
	 */
	private enum GenerationRejection {
		NONE,
		BIOME_MISMATCH,
		INVALID_START,
		EMPTY_PIECES,
		EXCEPTION
	}

	/**
	 * Runs one generation and classifies any failure instead of throwing.
	 */
	private static GenerationOutcome generateAt(Operation<StructureStart> original, Structure structure, RegistryAccess registryAccess,
												ChunkGenerator generator, BiomeSource biomeSource, RandomState randomState,
												StructureTemplateManager templateManager, long seed, ChunkPos pos, int references,
												LevelHeightAccessor levelHeightAccessor, Predicate<Holder<Biome>> validBiome,
												ResourceLocation id){
		// The wrapped predicate records whether the structure's biome check ever said no during
		// this generation. That is how an invalid start is attributed to a biome mismatch rather
		// than a generic invalid start.
		AtomicBoolean biomeMismatch = new AtomicBoolean();
		Predicate<Holder<Biome>> biomeFilter = biome -> {
			boolean accepted = validBiome.test(biome);
			if(!accepted) biomeMismatch.set(true);
			return accepted;
		};
		try{
			StructureStart start = call(original, structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, pos, references, levelHeightAccessor, biomeFilter);
			if(start != null && start.isValid()) return new GenerationOutcome(start, GenerationRejection.NONE);
			// A non-sentinel start without pieces is counted separately from other invalid starts.
			if(start != null && start != StructureStart.INVALID_START && start.getPieces().isEmpty()) return new GenerationOutcome(StructureStart.INVALID_START, GenerationRejection.EMPTY_PIECES);
			return new GenerationOutcome(StructureStart.INVALID_START, biomeMismatch.get() ? GenerationRejection.BIOME_MISMATCH : GenerationRejection.INVALID_START);
		}catch(RuntimeException exception){
			// Logged once per structure id and exception class, with the stack trace, so a
			// repeatedly failing structure does not flood the log.
			String noticeKey = id + "@" + exception.getClass().getName();
			if(GENERATION_EXCEPTION_NOTICES.add(noticeKey)) VelsadexStructureCompat.LOGGER.warn("{} threw {} while creating a StructureStart at {}; ASC will try another anchor", id, exception.getClass().getName(), pos, exception);
			return new GenerationOutcome(StructureStart.INVALID_START, GenerationRejection.EXCEPTION);
		}
	}

	/**
	 * Thin adapter so every invocation of the wrapped operation passes arguments in one fixed
	 * order.
	 */
	private static StructureStart call(Operation<StructureStart> original, Structure structure, RegistryAccess registryAccess,
									   ChunkGenerator generator, BiomeSource biomeSource, RandomState randomState,
									   StructureTemplateManager templateManager, long seed, ChunkPos pos, int references,
									   LevelHeightAccessor levelHeightAccessor, Predicate<Holder<Biome>> validBiome){
		return original.call(structure, registryAccess, generator, biomeSource, randomState, templateManager, seed, pos, references, levelHeightAccessor, validBiome);
	}

	/**
	 * Samples the biome at the anchor's x and z, at the Y chosen by sampleBiomeY for the profile's
	 * mode.
	 */
	private static boolean biomeAllowedAtAnchor(BiomeSource biomeSource, RandomState randomState, IslandAnchor anchor, StructureProfile profile, Predicate<Holder<Biome>> validBiome){
		return biomeAllowedAt(biomeSource, randomState, anchor.x(), sampleBiomeY(anchor, profile), anchor.z(), validBiome);
	}

	/**
	 * QuartPos.fromBlock converts block coordinates to the 4-block biome grid before querying the
	 * noise biome with the random state's sampler.
	 */
	private static boolean biomeAllowedAt(BiomeSource biomeSource, RandomState randomState, int x, int y, int z, Predicate<Holder<Biome>> validBiome){
		try{ return validBiome.test(biomeSource.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), randomState.sampler())); }
		catch(RuntimeException exception){
			if(BIOME_PROBE_NOTICE.compareAndSet(false, true)) VelsadexStructureCompat.LOGGER.warn("ASC could not pre-check a target biome; generation-time biome validation remains active", exception);
			// Let the structure's own biome predicate reject failed starts before ASC records a success.
			return true;
		}
	}

	/**
	 * Picks the biome sample height per mode. For example, topY 70 gives 71 for SURFACE; topY 40
	 * with water depth 9 gives 44 for AQUATIC, and depth 1 gives 41; bottomY 10 with topY 50 gives
	 * 30 for UNDERGROUND.
	 */
	private static int sampleBiomeY(IslandAnchor anchor, StructureProfile profile){
		return switch(profile.mode()){
			case SURFACE -> anchor.topY() + 1;
			case AQUATIC -> anchor.topY() + Math.max(1, anchor.waterDepth() / 2);
			case UNDERGROUND -> anchor.bottomY() + (anchor.topY() - anchor.bottomY()) / 2;
		};
	}

	/**
	 * Chebyshev distance in chunks, which matches a square radius. For example, from chunk (0,0)
	 * to (3,-7) it is 7.
	 */
	public static int chunkDistance(ChunkPos source, long target){
		return Math.max(Math.abs(source.x - ChunkPos.getX(target)), Math.abs(source.z - ChunkPos.getZ(target)));
	}

	/// Every chunk the placed box touches must lie within the relocation limit, capped at the
	/// engine's 8-chunk reference distance, of the source chunk.
	static boolean referencesReachable(ChunkPos source, BoundingBox placedBox, int maxRelocationChunks){
		// This is the larger X distance in chunks from the source to either
		// edge of the box, and the next line is the same for Z. The box passes only if both fit
		// within the smaller of the configured limit and the engine reference distance. For
		// example, a source at chunk 0 and a box spanning blocks 100 to 140 in X (chunks 6 to 8)
		// needs a limit of 8.
		int xDistance = Math.max(Math.abs(source.x - (placedBox.minX() >> 4)), Math.abs(source.x - (placedBox.maxX() >> 4)));
		int zDistance = Math.max(Math.abs(source.z - (placedBox.minZ() >> 4)), Math.abs(source.z - (placedBox.maxZ() >> 4)));
		// Because of the min, raising the configured limit above 8 has no effect here.
		return Math.max(xDistance, zDistance) <= Math.min(maxRelocationChunks, MAX_ENGINE_REFERENCE_DISTANCE);
	}

	/**
	 * Half of the wider horizontal span, rounded up, plus the profile margin. For example, a 21 by
	 * 15 box with margin 3 needs (21+1)/2+3 = 14.
	 */
	private static int requiredRadius(BoundingBox box, StructureProfile profile){
		return (Math.max(box.getXSpan(), box.getZSpan()) + 1) / 2 + profile.horizontalMargin();
	}

	private static int pieceRequiredRadius(List<StructurePiece> pieces, StructureProfile profile){
		// Starting at 1 means an empty piece list still asks for radius 1 plus the capped margin.
		int maxPieceRadius = 1;
		for(StructurePiece piece : pieces){
			BoundingBox box = piece.getBoundingBox();
			maxPieceRadius = Math.max(maxPieceRadius, (Math.max(box.getXSpan(), box.getZSpan()) + 1) / 2);
		}
		// Sized by the largest single piece, with the profile margin capped at two blocks.
		return maxPieceRadius + Math.min(2, profile.horizontalMargin());
	}

	/**
	 * Integer halving puts the centre on the lower side for even spans: minX 0 with span 4 gives 2
	 * rather than 1.5.
	 */
	private static int centerX(BoundingBox box){ return box.minX() + box.getXSpan() / 2; }
	private static int centerZ(BoundingBox box){ return box.minZ() + box.getZSpan() / 2; }

	/**
	 * Builds a new box; the input box is left unchanged, which lets the translation path test
	 * positions without moving pieces.
	 */
	private static BoundingBox shifted(BoundingBox box, int dx, int dy, int dz){
		return new BoundingBox(box.minX() + dx, box.minY() + dy, box.minZ() + dz, box.maxX() + dx, box.maxY() + dy, box.maxZ() + dz);
	}

	/// Returns the start chunk that would put the box's centre on the anchor, keeping the box's
	/// offset from the middle of its current start chunk.
	private static ChunkPos centeredTarget(ChunkPos source, BoundingBox box, IslandAnchor anchor){
		// The box's offset from the middle of its start chunk is carried over to the anchor, so
		// regenerating at the returned chunk should land the centre near the anchor.
		int sourceCenterX = centerX(box);
		int sourceCenterZ = centerZ(box);
		int dx = sourceCenterX - source.getMiddleBlockX();
		int dz = sourceCenterZ - source.getMiddleBlockZ();
		int targetX = anchor.x() - dx;
		int targetZ = anchor.z() - dz;
		// floorDiv keeps negative coordinates in the right chunk: block -1 gives chunk -1, while
		// plain division would give 0.
		return new ChunkPos(Math.floorDiv(targetX, 16), Math.floorDiv(targetZ, 16));
	}

	/**
	 * A piece's vertical centre paired with its horizontal-area weight, for the weighted median.
	 */
	private record WeightedY(int y, long weight){}

	/**
	 * Example: bottomY 0, topY 40, margin 3, minDepth 20 gives lowY 3, availableHeight 35 and
	 * requiredHeight 10, clamped into 5 to 10. The target centre is 3+17+offset, and the median
	 * piece centre is shifted onto it.
	 */
	private static VerticalPlacement pieceVerticalPlacement(List<StructurePiece> pieces, BoundingBox box, IslandAnchor anchor, StructureProfile profile){
		int lowY = anchor.bottomY() + profile.verticalMargin();
		int availableHeight = anchor.topY() - profile.verticalMargin() - lowY + 1;
		int requiredHeight = Math.max(5, Math.min(10, profile.minDepth()));
		if(availableHeight < requiredHeight) return new VerticalPlacement(false, 0, box);
		// Put the pieces' area-weighted median height at the middle of the available interval
		// instead of centering the bounding box.
		int targetCenterY = lowY + availableHeight / 2 + profile.verticalOffset();
		int dy = targetCenterY - weightedMedianPieceCenterY(pieces, box);
		return new VerticalPlacement(true, dy, shifted(box, 0, dy, 0));
	}

	/**
	 * The relaxed rule applies only to mineshaft-style ids in relaxed UNDERGROUND mode. It needs
	 * just 5 blocks of room and ignores the box's height, unlike verticalPlacement.
	 */
	private static VerticalPlacement translationVerticalPlacement(ResourceLocation id, List<StructurePiece> pieces, BoundingBox box, IslandAnchor anchor, StructureProfile profile){
		if(!isYungsBetterMineshaft(id) || profile.mode() != StructureMode.UNDERGROUND || !profile.relaxedUnderground()) return verticalPlacement(box, anchor, profile);
		int lowY = anchor.bottomY() + profile.verticalMargin();
		int availableHeight = anchor.topY() - profile.verticalMargin() - lowY + 1;
		if(availableHeight < 5) return new VerticalPlacement(false, 0, box);
		int targetCenterY = lowY + availableHeight / 2 + profile.verticalOffset();
		int dy = targetCenterY - weightedMedianPieceCenterY(pieces, box);
		return new VerticalPlacement(true, dy, shifted(box, 0, dy, 0));
	}

	private static int weightedMedianPieceCenterY(List<StructurePiece> pieces, BoundingBox fallback){
		// An empty piece list falls back to the centre of the supplied box.
		if(pieces.isEmpty()) return fallback.minY() + fallback.getYSpan() / 2;
		List<WeightedY> centers = new ArrayList<>(pieces.size());
		long totalWeight = 0;
		for(StructurePiece piece : pieces){
			BoundingBox box = piece.getBoundingBox();
			// The weight is the footprint area clamped to 1..4096, so one huge piece cannot
			// outweigh all others without limit. The long cast avoids int overflow in the product.
			long weight = Math.min(4096L, Math.max(1L, (long)box.getXSpan() * box.getZSpan()));
			centers.add(new WeightedY(box.minY() + box.getYSpan() / 2, weight));
			totalWeight += weight;
		}
		centers.sort(Comparator.comparingInt(WeightedY::y));
		// Half the total, rounded up. For example, weights 100 at y10, 50 at y20 and 60 at y30
		// total 210, half is 105, and the running sum first reaches it at y20.
		long halfWeight = (totalWeight + 1L) / 2L;
		long running = 0;
		for(WeightedY center : centers){
			running += center.weight();
			if(running >= halfWeight) return center.y();
		}
		return centers.getLast().y();
	}

	/**
	 * dy is the vertical shift and box the shifted box. On rejection dy is 0 and box is the input.
	 */
	private record VerticalPlacement(boolean accepted, int dy, BoundingBox box){}

	private static VerticalPlacement verticalPlacement(BoundingBox box, IslandAnchor anchor, StructureProfile profile){
		// SURFACE puts the box bottom one block above the anchor top plus the offset, and is
		// always accepted.
		if(profile.mode() == StructureMode.SURFACE){
			int target = anchor.topY() + 1 + profile.verticalOffset();
			int dy = target - box.minY();
			return new VerticalPlacement(true, dy, shifted(box, 0, dy, 0));
		}
		if(profile.mode() == StructureMode.AQUATIC){
			// PRESERVE keeps the generated Y untouched, with no water-depth check.
			if(profile.aquaticPlacement() == AquaticPlacement.PRESERVE) return new VerticalPlacement(true, 0, box);
			if(anchor.waterDepth() < profile.minWaterDepth()) return new VerticalPlacement(false, 0, box);
			// WATER_SURFACE puts the box bottom at the water surface; otherwise it rests on the
			// floor one block above the anchor top.
			int target = profile.aquaticPlacement() == AquaticPlacement.WATER_SURFACE
					? anchor.topY() + anchor.waterDepth() + profile.verticalOffset()
					: anchor.topY() + 1 + profile.verticalOffset();
			int dy = target - box.minY();
			return new VerticalPlacement(true, dy, shifted(box, 0, dy, 0));
		}
		int lowY = anchor.bottomY() + profile.verticalMargin();
		int availableHeight = anchor.topY() - profile.verticalMargin() - lowY + 1;
		// Relaxed underground needs room for only half the box (at least 5 blocks). The box is
		// centred in the room, and at least half of it (at least 4 blocks) must overlap the
		// anchor's vertical range.
		if(profile.relaxedUnderground()){
			if(availableHeight < Math.max(5, (int)Math.ceil(box.getYSpan() * 0.50D))) return new VerticalPlacement(false, 0, box);
			int dy = lowY + availableHeight / 2 + profile.verticalOffset() - box.getYSpan() / 2 - box.minY();
			BoundingBox placed = shifted(box, 0, dy, 0);
			boolean accepted = Math.min(placed.maxY(), anchor.topY()) - Math.max(placed.minY(), anchor.bottomY()) + 1 >= Math.max(4, (int)Math.ceil(placed.getYSpan() * 0.50D));
			return new VerticalPlacement(accepted, dy, placed);
		}
		// Strict mode needs the full span plus both margins. For example, bottomY 10, topY 50,
		// margin 2, span 20 gives lowY 12, availableHeight 37, target 12+8=20, so the box spans
		// 20..39 and fits.
		int requiredHeight = box.getYSpan() + profile.verticalMargin() * 2;
		if(anchor.topY() - anchor.bottomY() + 1 < requiredHeight) return new VerticalPlacement(false, 0, box);
		int target = lowY + Math.max(0, (availableHeight - box.getYSpan()) / 2) + profile.verticalOffset();
		int dy = target - box.minY();
		BoundingBox placed = shifted(box, 0, dy, 0);
		boolean accepted = placed.minY() >= anchor.bottomY() && placed.maxY() <= anchor.topY();
		return new VerticalPlacement(accepted, dy, placed);
	}

	/**
	 * Moves the start's pieces only when the placement is accepted; returns whether it was.
	 */
	private static boolean fitVertically(StructureStart localStart, BoundingBox box, IslandAnchor anchor, StructureProfile profile){
		VerticalPlacement placement = verticalPlacement(box, anchor, profile);
		if(!placement.accepted()) return false;
		move(localStart, 0, placement.dy(), 0);
		return true;
	}

	private static void move(StructureStart start, int dx, int dy, int dz){
		// A zero shift returns early, so the start is left untouched.
		if(dx == 0 && dy == 0 && dz == 0) return;
		for(StructurePiece piece : start.getPieces()) piece.move(dx, dy, dz);
		((StructureStartAccess)(Object)start).velsadex$invalidateBoundingBox();
	}

	private static void logFootprintRejection(GlobalConfig config, ResourceLocation id, IslandInfo island, IslandAnchor anchor, IslandPlacementValidator.FootprintResult footprint){
		if(!config.logDecisions()) return;
		// Skipped unless decisions are logged. Shows matched over total samples, coverage, core
		// coverage and piece counts from the validator.
		VelsadexStructureCompat.LOGGER.info("{}: rejected island {} anchor [{},{}] footprint {}/{} ({}, core {}, pieces {}/{}, step {})", id, island.id(), anchor.x(), anchor.z(), footprint.matched(), footprint.total(), format(footprint.coverage()), format(footprint.coreCoverage()), footprint.pieceMatched(), footprint.pieceTotal(), footprint.step());
	}

	private static void logSuccess(GlobalConfig config, ResourceLocation id, ChunkPos source, ChunkPos regeneration, IslandInfo island, IslandAnchor anchor, IslandPlacementValidator.FootprintResult footprint, IslandCandidate candidate, String strategy){
		// Source chunk, chosen chunk, anchor, island thickness, coverage and candidate score, with
		// the strategy label that produced the placement.
		if(config.logDecisions()) VelsadexStructureCompat.LOGGER.info("{}: {} -> {} (island {}, anchor [{},{}], local radius {}, depth {}, footprint {}, score {}, strategy {})", id, source, regeneration, island.id(), anchor.x(), anchor.z(), anchor.supportRadius(), Math.round(island.averageThickness()), format(footprint.coverage()), format(candidate.score()), strategy);
	}

	/**
	 * Static synchronized, so calls from all worldgen threads run one at a time on the class lock.
	 */
	private static synchronized boolean containsPreviouslyGeneratedChunk(ServerLevel level, ChunkPos startChunk, BoundingBox placedBox){
		// Threads whose name has this prefix skip the scan and always report no generated chunk.
		if(Thread.currentThread().getName().startsWith("c2me-worker-")) return false;
		ChunkMapAccessor chunkMap = (ChunkMapAccessor)((ServerChunkCacheAccessor)level.getChunkSource()).velsadex$getChunkMap();
		int minChunkX = placedBox.minX() >> 4;
		int maxChunkX = placedBox.maxX() >> 4;
		int minChunkZ = placedBox.minZ() >> 4;
		int maxChunkZ = placedBox.maxZ() >> 4;
		for(int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++)
			for(int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++){
				// The source chunk is excluded, since the start being created belongs to that
				// chunk.
				if(chunkX == startChunk.x && chunkZ == startChunk.z) continue;
				if(chunkMap.velsadex$isExistingChunkFull(new ChunkPos(chunkX, chunkZ))) return true;
			}
		return false;
	}

	/**
	 * A WorldGenRegion resolves to its owning level. Any other accessor, including null, gives
	 * null.
	 */
	private static ServerLevel serverLevel(LevelAccessor accessor){
		if(accessor instanceof ServerLevel level) return level;
		if(accessor instanceof WorldGenRegion region) return region.getLevel();
		return null;
	}

	/**
	 * Detected either by the current thread's name prefix or by the level's class package.
	 */
	private static boolean isDistantHorizonsWorldgen(LevelAccessor level){
		if(Thread.currentThread().getName().startsWith("DH-World Gen Thread")) return true;
		return level != null && level.getClass().getName().startsWith("com.seibel.distanthorizons.");
	}

	private static boolean dimensionAllows(ResourceLocation id, String dimension){
		// Only vanilla ids are restricted, and an unknown dimension never blocks.
		if(!"minecraft".equals(id.getNamespace()) || "unknown".equals(dimension)) return true;
		return switch(id.getPath()){
			case "nether_fossil", "fortress", "bastion_remnant" -> "minecraft:the_nether".equals(dimension);
			case "end_city" -> "minecraft:the_end".equals(dimension);
			case "stronghold" -> "minecraft:overworld".equals(dimension);
			default -> true;
		};
	}

	/**
	 * Deterministic keep-or-drop roll. Seed, chunk and the shifted id hash are mixed by
	 * xor-shift-multiply rounds. The top 53 bits, scaled by 2^-53, give a value in [0,1) that is
	 * compared with the multiplier, so 0.25 keeps about a quarter of chunks.
	 */
	private static boolean passesChance(long seed, ChunkPos chunk, ResourceLocation id, double multiplier){
		if(multiplier >= 1.0D) return true;
		if(multiplier <= 0.0D) return false;
		long state = seed ^ chunk.toLong() ^ ((long)id.hashCode() << 32);
		state = (state ^ (state >>> 33)) * 0xff51afd7ed558ccdL;
		state = (state ^ (state >>> 33)) * 0xc4ceb9fe1a85ec53L;
		state ^= state >>> 33;
		return (state >>> 11) * 0x1.0p-53D < multiplier;
	}

	/**
	 * Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
	 */
	private static String format(double value){ return String.format(Locale.ROOT, "%.3f", value); }

	/**
	 * Per-call counters for the summary log line. A new instance is made for each generate call
	 * and never shared across threads.
	 */
	private static final class DecisionStats {
		private final int islands;
		private final int reachableIslands;
		private int anchors;
		private int attempts;
		private int translationAttempts;
		private int nominalGenerationAttempts;
		private int translationBiomeBypassed;
		private int mineshaftVerticalRelaxed;
		private int surfaceYPreserved;
		private int pieceFootprintChecks;
		private int distanceRejected;
		private int generationRejected;
		private int biomeMismatch;
		private int invalidTargetStart;
		private int invalidNominalStart;
		private int emptyPieces;
		private int generationExceptions;
		private int areaRejected;
		private int verticalRejected;
		private int footprintRejected;
		private int referenceRejected;
		private int generatedChunkRejected;
		private int conflictRejected;

		private DecisionStats(int islands, int reachableIslands){
			this.islands = islands;
			this.reachableIslands = reachableIslands;
		}

		/**
		 * NONE is ignored. Every other rejection adds to generationRejected, and a nominal one
		 * also to invalidNominalStart. INVALID_START counts toward invalidTargetStart only for
		 * target generations.
		 */
		private void rejectGeneration(GenerationRejection rejection, boolean nominal){
			if(rejection == GenerationRejection.NONE) return;
			this.generationRejected++;
			if(nominal) this.invalidNominalStart++;
			switch(rejection){
				case BIOME_MISMATCH -> this.biomeMismatch++;
				case EMPTY_PIECES -> this.emptyPieces++;
				case INVALID_START -> { if(!nominal) this.invalidTargetStart++; }
				case EXCEPTION -> this.generationExceptions++;
				case NONE -> { }
			}
		}
	}
}
