/*
 * Starts the mod through GameHost.start on a JUnit temporary game directory, after writing the
 * mod's TOML config there, and then checks what the mod left under tacz/tacz_default_gun. The
 * tests cover merge against replace, the marker that skips a repeat install, backups, the sound
 * multipliers for each gun class and the two startup waits. Expected contents come from the
 * bundled copy on the test classpath under builtin_tacz_default_gun. Tests that call start twice
 * in one directory rely on the files the first start left there.
 */
package com.ralmera.taczpackreplacer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import net.neoforged.fml.GameHost;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the mod as the host does, on a game directory of its own. */
class TaczPackReplacerModTest {
    /** No monitor and no quiet window, so a start does all its work before it returns. */
    private static final String AT_ONCE = "[startup]\nwatchSeconds = 0\nquietSeconds = 0\n";

    /**
     * JUnit gives each test a new empty directory, so no test sees another's pack, marker or
     * config.
     */
    @TempDir
    Path gameDir;

    /**
     * Holds every mod that start returns, so the mods can be taken off the static
     * NeoForge.EVENT_BUS once the test ends.
     */
    private final List<TaczPackReplacerMod> mods = new ArrayList<>();

    @AfterEach
    void leaveTheGameBus() {
        // The bus outlives the test, so without this a later test's ServerStartingEvent would also
        // reach the mods of earlier tests.
        mods.forEach(NeoForge.EVENT_BUS::unregister);
    }

    /**
     * Overwrites the config on each call, so a second start in one test runs with the new
     * settings; the extra ids become the installed mods, as "tacz" does in the export test.
     */
    private void start(String config, String... otherModIds) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/taczpackreplacer.toml"), config);
        mods.add(GameHost.start(gameDir, List.of(otherModIds)));
    }

    private Path pack() {
        return gameDir.resolve("tacz/tacz_default_gun");
    }

    private Path gunData(String gun) {
        return pack().resolve("data/tacz/data/guns/" + gun + "_data.json");
    }

    private static Path bundledPath(String file) throws URISyntaxException {
        // Path.of on the resource URI works only while the bundle is a plain directory on the
        // classpath; inside a jar the URI has no default file system.
        return Path.of(TaczPackReplacerModTest.class.getResource("/builtin_tacz_default_gun/" + file).toURI());
    }

    private static String bundled(String file) throws IOException, URISyntaxException {
        return Files.readString(bundledPath(file));
    }

    private static List<String> files(Path root) throws IOException {
        try (Stream<Path> stream = Files.walk(root)) {
            // Paths are made relative to root and sorted, so two listings compare equal whatever
            // order Files.walk visits them in.
            return stream.filter(Files::isRegularFile).map(path -> root.relativize(path).toString()).sorted().toList();
        }
    }

    @Test
    void disabledLeavesTheTaczFolderUntouched() throws IOException {
        Files.createDirectories(pack());
        Files.writeString(pack().resolve("gunpack.meta.json"), "old");

        start("[general]\nenabled = false\n" + AT_ONCE);

        assertEquals(List.of("tacz_default_gun/gunpack.meta.json"), files(gameDir.resolve("tacz")));
        assertEquals("old", Files.readString(pack().resolve("gunpack.meta.json")));
    }

    @Test
    void settingsAreReadBySectionAndABadValueIsItsDefault() throws IOException {
        // rifle 2.0 is in range and kept; pistol 50.0 is out of range and falls back to 0.8;
        // sniper holds a string, not a number, and falls back to 2.2.
        start(AT_ONCE + "[sound]\nrifle = 2.0\npistol = 50.0\nsniper = \"loud\"\n");

        assertTrue(Files.readString(gunData("ak47")).contains("\"fire_multiplier\": 2.0"));
        assertTrue(Files.readString(gunData("glock_17")).contains("\"fire_multiplier\": 0.8"));
        assertTrue(Files.readString(gunData("ai_awp")).contains("\"fire_multiplier\": 2.2"));
    }

    @Test
    void mergeKeepsFilesTheBundleLacksAndOverwritesTheOthers() throws Exception {
        Files.createDirectories(pack());
        Files.writeString(pack().resolve("gunpack.meta.json"), "old");
        Files.writeString(pack().resolve("extra.json"), "{}");

        start(AT_ONCE);

        // MERGE keeps extra.json because the bundle has no such file, but overwrites
        // gunpack.meta.json because the bundle ships one.
        assertEquals("{}", Files.readString(pack().resolve("extra.json")));
        assertEquals(bundled("gunpack.meta.json"), Files.readString(pack().resolve("gunpack.meta.json")));
        assertTrue(Files.isRegularFile(pack().resolve(".taczpackreplacer.marker")));
    }

    @Test
    void replaceLeavesOnlyTheBundleAndTheMarker() throws Exception {
        Files.createDirectories(pack());
        Files.writeString(pack().resolve("extra.json"), "{}");

        start(AT_ONCE + "[general]\nmode = \"REPLACE\"\n");

        // Listing the bundle root gives every shipped file; extra.json must be gone because
        // REPLACE keeps nothing else.
        List<String> expected = new ArrayList<>(files(bundledPath("")));
        expected.add(".taczpackreplacer.marker");
        assertEquals(expected.stream().sorted().toList(), files(pack()));
        // REPLACE builds the pack in this sibling folder first, and the folder must not outlive
        // the start.
        assertFalse(Files.exists(gameDir.resolve("tacz/.tacz_default_gun_replace_tmp")));
    }

    @Test
    void aMatchingMarkerWritesNothingAndAChangedSettingInstallsAfresh() throws Exception {
        start(AT_ONCE);
        Path meta = pack().resolve("gunpack.meta.json");
        Files.writeString(meta, "edited");

        // Same settings as the first start, so the marker matches and the edit survives.
        start(AT_ONCE);
        assertEquals("edited", Files.readString(meta));

        // A changed setting makes the marker stale, so the pack is installed again and the edit is
        // overwritten.
        start(AT_ONCE + "[sound]\nrifle = 2.0\n");
        assertEquals(bundled("gunpack.meta.json"), Files.readString(meta));
        assertTrue(Files.readString(gunData("ak47")).contains("\"fire_multiplier\": 2.0"));
    }

    @Test
    void backupZipsTheOldPackBeforeItIsTouched() throws IOException {
        Files.createDirectories(pack());
        Files.writeString(pack().resolve("old.json"), "{}");

        start(AT_ONCE + "[general]\nbackup = true\n");

        Path backups = gameDir.resolve("tacz_backup/tacz_default_gun");
        // The backup's file name is not fixed, so the test opens whichever zip it finds first in
        // the folder.
        try (Stream<Path> zips = Files.list(backups); var zip = new ZipFile(zips.findFirst().orElseThrow().toFile())) {
            assertNotNull(zip.getEntry("old.json"));
        }
    }

    @Test
    void soundRealismScalesEachClassAndLeavesNeutralOnesAsShipped() throws Exception {
        start(AT_ONCE);

        String rifle = Files.readString(gunData("ak47"));
        // With default settings a rifle gets 1.6 and 0.96 and a pistol's silence multiplier
        // becomes 0.48, while ump45 belongs to a class the scaling leaves alone, so its file stays
        // byte for byte as shipped.
        assertTrue(rifle.contains("\"fire_multiplier\": 1.6") && rifle.contains("\"silence_multiplier\": 0.96"), rifle);
        assertTrue(Files.readString(gunData("glock_17")).contains("\"silence_multiplier\": 0.48"));
        assertEquals(bundled("data/tacz/data/guns/ump45_data.json"), Files.readString(gunData("ump45")));
    }

    @Test
    void withRealismOffEveryDataFileStaysAsShipped() throws Exception {
        start(AT_ONCE + "[sound]\nrealisticDistance = false\n");

        for (String gun : List.of("ak47", "glock_17", "ai_awp", "ump45")) {
            assertEquals(bundled("data/tacz/data/guns/" + gun + "_data.json"), Files.readString(gunData(gun)));
        }
    }

    /**
     * Sets up four index entries the bundle does not ship, each of which the sound pass must get
     * past without touching the others.
     */
    @Test
    void soundRealismKeepsSetBlocksAndSkipsOnlyTheGunsItCannotRead() throws IOException {
        // Guns of TaCZ's own that the bundle does not ship, so MERGE keeps them.
        Path index = pack().resolve("data/tacz/index/guns");
        Files.createDirectories(index);
        Files.createDirectories(gunData("m4a1").getParent());
        Files.writeString(index.resolve("m4a1.json"), "{\"type\": \"rifle\", \"data\": \"tacz:m4a1_data\"}");
        String tuned = "{\"fire_sound\": {\"fire_multiplier\": 1.3, \"silence_multiplier\": 1.0}, \"rpm\": 700}";
        // m4a1 already has its own fire_sound block, which must stay exactly as written.
        Files.writeString(gunData("m4a1"), tuned);
        // The type laser is not a class the pass scales, so raygun's data stays as it is.
        Files.writeString(index.resolve("raygun.json"), "{\"type\": \"laser\", \"data\": \"tacz:raygun_data\"}");
        Files.writeString(gunData("raygun"), "{\"rpm\": 1}");
        // ghost has an index entry but no data file, and the pass must not create one.
        Files.writeString(index.resolve("ghost.json"), "{\"type\": \"rifle\", \"data\": \"tacz:ghost_data\"}");
        // A directory where an index file should be, so reading it fails.
        Files.createDirectories(index.resolve("broken.json"));

        start(AT_ONCE);

        assertEquals(tuned, Files.readString(gunData("m4a1")));
        assertEquals("{\"rpm\": 1}", Files.readString(gunData("raygun")));
        assertFalse(Files.exists(gunData("ghost")));
        // The bundled rifle is still scaled, so the unreadable entries do not stop the rest of the
        // pass.
        assertTrue(Files.readString(gunData("ak47")).contains("\"fire_multiplier\": 1.6"));
    }

    @Test
    void aFailedCopyIsLoggedAndLeavesNoMarker() throws IOException {
        Files.createDirectories(pack());
        // A file named data stands where the bundle needs a folder, so copying into data/...
        // fails.
        Files.writeString(pack().resolve("data"), "a file where the bundle has a folder");

        start(AT_ONCE);

        assertEquals("a file where the bundle has a folder", Files.readString(pack().resolve("data")));
        // With no marker, the next start sees no finished install and tries again.
        assertFalse(Files.exists(pack().resolve(".taczpackreplacer.marker")));
    }

    @Test
    void waitsForTheGunModsExportThenAMonitorTickInstalls() throws Exception {
        // The gun mod has made its folder but not yet exported into it.
        Files.createDirectories(gameDir.resolve("tacz"));
        // Two ticks, one second apart; both have ended once the test has slept two seconds.
        start("[startup]\nwatchSeconds = 2\nwatchIntervalSeconds = 1\nquietSeconds = 0\n", "tacz");
        // The tacz folder exists but has no export state yet, so the start writes nothing and
        // leaves the retries to the monitor.
        assertFalse(Files.exists(pack()));

        // Declares the pack exported, which the next monitor tick picks up.
        Files.writeString(gameDir.resolve("tacz/.export-state.json"), "{\"exported\": [\"tacz_default_gun\"]}");
        Thread.sleep(2000);

        assertTrue(Files.isRegularFile(pack().resolve(".taczpackreplacer.marker")));
    }

    @Test
    void aPackChangedWithinTheQuietWindowIsLeftForALaterAttempt() throws Exception {
        Path meta = pack().resolve("gunpack.meta.json");
        Files.createDirectories(pack());
        Files.writeString(meta, "old");

        String quietMinute = "[startup]\nwatchSeconds = 0\nquietSeconds = 60\n";
        // The pack was written moments ago, inside the 60-second quiet window, so this start
        // leaves it alone.
        start(quietMinute);
        assertEquals("old", Files.readString(meta));

        FileTime longAgo = FileTime.from(Instant.now().minusSeconds(120));
        Files.setLastModifiedTime(meta, longAgo);
        // The folder's own time is moved back as well, since writing meta into it changed that
        // time too; after this the pack is 120 seconds old, past the window, and the next start
        // installs.
        Files.setLastModifiedTime(pack(), longAgo);
        start(quietMinute);
        assertEquals(bundled("gunpack.meta.json"), Files.readString(meta));
    }
}
