package com.ralmera.taczpackreplacer;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Writes a {@code fire_sound} block with {@code fire_multiplier} and {@code silence_multiplier} into
 * every gun data file of the installed pack, scaled per weapon class.
 *
 * This only touches audible range - never damage, spread, recoil or balance.
 *
 * A data file is only changed when its existing multipliers are still at the neutral 1.0 default.
 */
final class SoundRealism {

	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * The gun type as written in the index file.
	 */
	private static final Pattern TYPE_PATTERN = Pattern.compile("\"type\"\\s*:\\s*\"([a-z0-9_]+)\"");

	/**
	 * The data file a gun references, without its namespace.
	 */
	private static final Pattern DATA_PATTERN =
			Pattern.compile("\"data\"\\s*:\\s*\"(?:[a-z0-9_.-]+:)?([a-z0-9_/.-]+)\"");

	/**
	 * A {@code fire_sound} block without nested object properties inside it.
	 */
	private static final Pattern FIRE_SOUND_BLOCK =
			Pattern.compile("\"fire_sound\"\\s*:\\s*\\{[^{}]*}", Pattern.DOTALL);

	private SoundRealism() {
	}

	/**
	 * Applies the per-weapon sound multipliers to the installed pack.
	 *
	 * @return how many gun data files were changed - 0 means there was nothing new to write
	 */
	static int apply(Path packRoot, boolean verbose) {
		var indexDir = packRoot.resolve("data").resolve("tacz").resolve("index").resolve("guns");
		var dataDir = packRoot.resolve("data").resolve("tacz").resolve("data").resolve("guns");
		if (!Files.isDirectory(indexDir) || !Files.isDirectory(dataDir)) {
			LOGGER.warn("Sound realism skipped: {} or {} is missing", indexDir, dataDir);
			return 0;
		}

		int changed = 0;
		List<Path> indexFiles;
		try (Stream<Path> stream = Files.list(indexDir)) {
			indexFiles = stream.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList();
		} catch (IOException e) {
			LOGGER.warn("Sound realism skipped, could not list {}: {}", indexDir, e.toString());
			return 0;
		}

		// Each gun is handled on its own so one unreadable or malformed file only skips that gun;
		// the sorted list keeps log order stable.
		for (var indexFile : indexFiles) {
			try {
				if (applyToGun(indexFile, dataDir, verbose)) {
					changed++;
				}
			} catch (Exception e) {
				LOGGER.warn("Sound realism skipped for {}: {}", indexFile.getFileName(), e.toString());
			}
		}
		return changed;
	}

	private static boolean applyToGun(Path indexFile, Path dataDir, boolean verbose) throws IOException {
		String index = Files.readString(indexFile, StandardCharsets.UTF_8);
		var typeMatcher = TYPE_PATTERN.matcher(index);
		if (!typeMatcher.find()) {
			return false;
		}
		String gunType = typeMatcher.group(1).toLowerCase(Locale.ROOT);
		double fire = TaczPackReplacerConfig.multiplierFor(gunType);
		// Types outside the seven known classes, and classes configured at exactly 1.0, map to
		// 1.0, so the gun is left alone and not counted.
		if (fire == 1.0) {
			return false;
		}
		// Suppressed shots get the class value scaled by the silenced multiplier.
		double silence = round(fire * TaczPackReplacerConfig.SILENCED.get());
		fire = round(fire);

		// The index text is searched again from its start, so "data" may appear before or after
		// "type" in the file.
		var dataMatcher = DATA_PATTERN.matcher(index);
		if (!dataMatcher.find()) {
			return false;
		}
		// The namespace prefix is dropped by the pattern, so "tacz:ak47" resolves to ak47.json in
		// dataDir; a group with slashes resolves into a subfolder.
		var dataFile = dataDir.resolve(dataMatcher.group(1) + ".json");
		if (!Files.isRegularFile(dataFile)) {
			if (verbose) {
				LOGGER.info("Sound realism: no data file {} for {}", dataFile.getFileName(), indexFile.getFileName());
			}
			return false;
		}

		String data = Files.readString(dataFile, StandardCharsets.UTF_8);
		String updated = withMultipliers(data, fire, silence);
		// An unchanged result means the block already holds exactly these values, so a rerun with
		// the same settings writes nothing and returns 0.
		if (updated == null || updated.equals(data)) {
			return false;
		}
		Files.writeString(dataFile, updated, StandardCharsets.UTF_8);
		if (verbose) {
			LOGGER.info("Sound realism: {} ({}) fire x{} silenced x{}", dataFile.getFileName(), gunType, fire, silence);
		}
		return true;
	}

	/**
	 * Sets both multipliers, replacing the block when one already exists and inserting one otherwise.
	 *
	 * @return the updated file content, or {@code null} when it must not be touched
	 */
	private static String withMultipliers(String data, double fire, double silence) {
		String block = "\"fire_sound\": {\n"
				+ "    \"fire_multiplier\": " + fire + ",\n"
				+ "    \"silence_multiplier\": " + silence + "\n  }";

		var blockMatcher = FIRE_SOUND_BLOCK.matcher(data);
		if (blockMatcher.find()) {
			String existing = blockMatcher.group();
			// Either multiplier off 1.0 means a value set by the pack or an earlier run with other
			// settings, so the whole file is kept as is.
			if (!isDefault(existing, "fire_multiplier") || !isDefault(existing, "silence_multiplier")) {
				return null;
			}
			return new StringBuilder(data).replace(blockMatcher.start(), blockMatcher.end(), block).toString();
		}

		// Without a block, the new one goes right after the first opening brace, assumed to open
		// the top-level object; its trailing comma expects at least one existing member after it.
		int brace = data.indexOf('{');
		if (brace < 0) {
			return null;
		}
		return data.substring(0, brace + 1) + "\n  " + block + "," + data.substring(brace + 1);
	}

	/**
	 * A value left at its neutral 1.0 default counts as unset and may be overwritten.
	 */
	private static boolean isDefault(String block, String key) {
		// Only unsigned plain decimals match; a negative or exponent value finds no match and so
		// counts as default.
		var matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*([0-9.]+)").matcher(block);
		if (!matcher.find()) {
			return true;
		}
		try {
			return Double.parseDouble(matcher.group(1)) == 1.0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Rounds to two decimals for the written JSON, e.g. 1.6 * 0.6 = 0.96 rather than a long binary
	 * fraction.
	 */
	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}
}
