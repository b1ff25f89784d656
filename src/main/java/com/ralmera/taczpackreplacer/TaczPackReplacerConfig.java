/*
 * Declares every setting of the mod as one NeoForge common config spec, built in a static
 * initializer that groups values under the general, startup and sound sections and builds SPEC
 * only after every value field is assigned. Callers read the values through get(). fingerprint
 * collapses the install mode and sound settings into one string. multiplierFor maps a gun type
 * read from an index file to its audible range multiplier, which SoundRealism writes into gun data
 * files.
 */
package com.ralmera.taczpackreplacer;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Every knob of the mod, defined as a common config spec.
 */
public final class TaczPackReplacerConfig {

	/**
	 * How the overhaul is written into the pack folder.
	 */
	public enum InstallMode {
		/**
		 * Overwrite the files of our pack and keep everything TaCZ put there that we do not replace.
		 */
		MERGE,
		/**
		 * The pack folder ends up containing only our files.
		 */
		REPLACE
	}

	public static final ModConfigSpec SPEC;

	public static final ModConfigSpec.BooleanValue ENABLED;
	public static final ModConfigSpec.EnumValue<InstallMode> MODE;
	public static final ModConfigSpec.BooleanValue BACKUP;
	public static final ModConfigSpec.BooleanValue VERBOSE;

	public static final ModConfigSpec.IntValue WATCH_SECONDS;
	public static final ModConfigSpec.IntValue WATCH_INTERVAL_SECONDS;
	public static final ModConfigSpec.IntValue QUIET_SECONDS;

	public static final ModConfigSpec.BooleanValue REALISTIC_DISTANCE;
	public static final ModConfigSpec.DoubleValue PISTOL;
	public static final ModConfigSpec.DoubleValue SMG;
	public static final ModConfigSpec.DoubleValue SHOTGUN;
	public static final ModConfigSpec.DoubleValue RIFLE;
	public static final ModConfigSpec.DoubleValue MG;
	public static final ModConfigSpec.DoubleValue SNIPER;
	public static final ModConfigSpec.DoubleValue RPG;
	public static final ModConfigSpec.DoubleValue SILENCED;

	static {
		// A single builder defines every value, so all of them belong to the one spec built at the
		// end of this block.
		var builder = new ModConfigSpec.Builder();

		// Each push must be matched by a pop; values defined in between are keyed under that
		// section, for example general.enabled.
		builder.push("general");
		builder.comment("Master switch. Set to false to leave the TaCZ gun pack completely untouched.");
		ENABLED = builder.define("enabled", true);

		builder.comment(
				"MERGE   - write our files over TaCZ's pack and keep every file we do not ship.",
				"          Nothing can go missing, so guns whose sounds are not part of this",
				"          overhaul keep the sounds TaCZ shipped. Recommended.",
				"REPLACE - the pack folder ends up containing only our files (old behaviour)."
		);
		MODE = builder.defineEnum("mode", InstallMode.MERGE);

		builder.comment("Zip the current pack into tacz_backup/ before changing it for the first time.");
		BACKUP = builder.define("backup", false);

		builder.comment("Log every copied file. Only useful when hunting a problem.");
		VERBOSE = builder.define("verbose", false);
		builder.pop();

		builder.push("startup");
		builder.comment(
				"TaCZ deletes and re-exports its default pack while the game starts up.",
				"The mod keeps re-applying the overhaul for this many seconds so it wins that race.",
				"Raise it on slow servers, set it to 0 to only apply on the mod lifecycle events."
		);
		WATCH_SECONDS = builder.defineInRange("watchSeconds", 180, 0, 3600);

		builder.comment("How often to check, in seconds.");
		WATCH_INTERVAL_SECONDS = builder.defineInRange("watchIntervalSeconds", 2, 1, 60);

		builder.comment(
				"The pack folder must be untouched for this many seconds before anything is written",
				"to it. This is what keeps the mod from writing into the folder while TaCZ is still",
				"exporting its own pack into it - doing so aborts TaCZ's export and leaves the",
				"server with no gun pack at all."
		);
		QUIET_SECONDS = builder.defineInRange("quietSeconds", 3, 0, 60);
		builder.pop();

		builder.push("sound");
		builder.comment(
				"Give every weapon class its own audible range instead of the single distance",
				"TaCZ uses for all guns. TaCZ multiplies its configured gun sound distance by",
				"these numbers, so 1.0 means 'exactly what TaCZ does by default'.",
				"This only changes how far a shot can be heard - never damage or balance.",
				"Set to false to keep the pack's original values; the pack is then re-installed",
				"untouched on the next start, so the change is fully reversible."
		);
		// SoundRealism does not read this flag, and its fingerprint only drops the class
		// multipliers when the flag is off.
		REALISTIC_DISTANCE = builder.define("realisticDistance", true);

		builder.comment("Audible range multiplier per weapon class.");
		// Every class shares the 0.1 to 10.0 range. smg defaults to exactly 1.0, and SoundRealism
		// skips any type whose multiplier is 1.0, so smg data files stay unchanged at the
		// defaults.
		PISTOL = builder.defineInRange("pistol", 0.8, 0.1, 10.0);
		SMG = builder.defineInRange("smg", 1.0, 0.1, 10.0);
		SHOTGUN = builder.defineInRange("shotgun", 1.3, 0.1, 10.0);
		RIFLE = builder.defineInRange("rifle", 1.6, 0.1, 10.0);
		MG = builder.defineInRange("mg", 1.8, 0.1, 10.0);
		SNIPER = builder.defineInRange("sniper", 2.2, 0.1, 10.0);
		RPG = builder.defineInRange("rpg", 2.5, 0.1, 10.0);

		builder.comment("Extra multiplier for suppressed shots, applied on top of the class value.");
		// SoundRealism multiplies this by the class value and rounds to two decimals; a rifle at
		// 1.6 with 0.6 gets a silenced multiplier of 0.96.
		SILENCED = builder.defineInRange("silenced", 0.6, 0.1, 10.0);
		builder.pop();

		SPEC = builder.build();
	}

	private TaczPackReplacerConfig() {
	}

	/**
	 * The install mode and sound settings as a single value.
	 */
	public static String fingerprint() {
		// With realism off the class multipliers are left out, so changing only them keeps the
		// fingerprint unchanged, for example "MERGE|realism=off".
		if (!REALISTIC_DISTANCE.get()) {
			return MODE.get() + "|realism=off";
		}
		// The values always come in the same order, so equal settings give equal strings; the
		// defaults give "MERGE|realism=0.8,1.0,1.3,1.6,1.8,2.2,2.5,0.6".
		return MODE.get() + "|realism="
				+ PISTOL.get() + "," + SMG.get() + "," + SHOTGUN.get() + "," + RIFLE.get()
				+ "," + MG.get() + "," + SNIPER.get() + "," + RPG.get() + "," + SILENCED.get();
	}

	/**
	 * The configured multiplier for a gun type as written in the gun index file.
	 * Unknown types get 1.0.
	 */
	public static double multiplierFor(String gunType) {
		// Matching is exact and case-sensitive, and SoundRealism lowercases the type before
		// calling this. Any other type, for example "launcher", falls through to 1.0, which
		// SoundRealism treats as nothing to write.
		return switch (gunType) {
			case "pistol" -> PISTOL.get();
			case "smg" -> SMG.get();
			case "shotgun" -> SHOTGUN.get();
			case "rifle" -> RIFLE.get();
			case "mg" -> MG.get();
			case "sniper" -> SNIPER.get();
			case "rpg" -> RPG.get();
			default -> 1.0;
		};
	}
}
