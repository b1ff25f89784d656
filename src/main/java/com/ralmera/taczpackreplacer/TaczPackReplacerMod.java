/*
 * Keeps the game directory's tacz/tacz_default_gun pack in sync with a pack bundled on the
 * classpath. The work runs at common setup, at load complete, at server start, and from an
 * optional daemon monitor that repeats at a fixed interval. Each trigger calls enforceReplacement,
 * which works under one lock. It skips work when the marker matches, waits for TaCZ's export and
 * for a quiet pack, optionally zips a backup, and then copies, post-processes and stamps the pack.
 * The marker combines the mod version, a file-count and byte-size fingerprint of the bundled pack,
 * and the config fingerprint, so a change in any of them forces a new copy.
 */
package com.ralmera.taczpackreplacer;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.slf4j.Logger;

/**
 * Replaces TaCZ's exported {@code tacz_default_gun} pack with the pack shipped inside
 * this mod under {@code builtin_tacz_default_gun}.
 *
 * <ul>
 *   <li>In REPLACE mode the pack is assembled in a sibling temp directory and then
 *       moved into place.</li>
 *   <li>If enabled, the existing pack is zipped into {@code tacz_backup/tacz_default_gun/}
 *       before it is touched.</li>
 *   <li>A marker file inside the pack records the mod version, bundled pack shape and
 *       config; if it matches, nothing is copied.</li>
 *   <li>If the existing pack was modified recently, replacement is postponed to a later
 *       attempt.</li>
 * </ul>
 */
@Mod(TaczPackReplacerMod.MOD_ID)
public class TaczPackReplacerMod {
    public static final String MOD_ID = "taczpackreplacer";

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String RESOURCE_FOLDER = "builtin_tacz_default_gun";
    private static final String MARKER_FILE = ".taczpackreplacer.marker";
    /**
     * Leading part of the marker string; a marker with a different prefix never matches, so a
     * fresh copy is made.
     */
    private static final String MARKER_PREFIX = "taczpackreplacer-v2";

    /**
     * Guards startMonitor so only the first of its several callers creates the executor.
     */
    private final AtomicBoolean monitorStarted = new AtomicBoolean(false);
    /**
     * Makes the disabled message appear once per launch, even though every trigger checks the
     * setting.
     */
    private final AtomicBoolean disabledLogged = new AtomicBoolean(false);
    /**
     * Set when an attempt had to wait for TaCZ's export. After a successful replacement it
     * triggers a warning that TaCZ may already have read its own pack.
     */
    private final AtomicBoolean taczExportedThisLaunch = new AtomicBoolean(false);
    /**
     * Time of the first waiting check; 0 means unset, and compareAndSet keeps the earliest value
     * across threads.
     */
    private final AtomicLong firstAttemptMillis = new AtomicLong(0L);
    /**
     * Caches the bundled pack fingerprint for the launch; it stays null until first computed.
     */
    private final AtomicReference<String> packFingerprint = new AtomicReference<>();
    /**
     * Counts monitor runs so the monitor can stop after maxAttempts.
     */
    private final AtomicInteger attempts = new AtomicInteger(0);
    /**
     * Serializes enforceReplacement between the monitor thread and the event threads, so two
     * attempts never work on the same directories at once.
     */
    private final Object replaceLock = new Object();
    private final String modVersion;
    private ScheduledExecutorService monitorExecutor;

    public TaczPackReplacerMod(IEventBus modEventBus, ModContainer modContainer) {
        // Stored once because every marker comparison includes the mod version.
        this.modVersion = modContainer.getModInfo().getVersion().toString();
        modContainer.registerConfig(ModConfig.Type.STARTUP, TaczPackReplacerConfig.SPEC, "taczpackreplacer.toml");
        modEventBus.addListener(this::onCommonSetup);
        modEventBus.addListener(this::onLoadComplete);
        // Puts this instance on the game event bus so onServerStarting receives
        // ServerStartingEvent; the two lifecycle listeners above are on the mod bus instead.
        NeoForge.EVENT_BUS.register(this);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            startMonitor();
            enforceReplacement("common_setup");
        });
    }

    private void onLoadComplete(FMLLoadCompleteEvent event) {
        // Calling both again is harmless: the monitor starts only once, and a matching marker
        // makes enforceReplacement return early.
        startMonitor();
        enforceReplacement("load_complete");
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        startMonitor();
        enforceReplacement("server_starting");
    }

    private void startMonitor() {
        if (!TaczPackReplacerConfig.ENABLED.get()) return;
        int watchSeconds = TaczPackReplacerConfig.WATCH_SECONDS.get();
        if (watchSeconds <= 0) return;
        int intervalSeconds = TaczPackReplacerConfig.WATCH_INTERVAL_SECONDS.get();
        // Number of monitor runs. For example, 60 watch seconds at a 5-second interval gives 12
        // runs, while 3 seconds at 5 gives 0, which is raised to 1 so the monitor runs at least
        // once.
        int maxAttempts = Math.max(1, watchSeconds / intervalSeconds);
        if (monitorStarted.compareAndSet(false, true)) {
            monitorExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "tacz-pack-replacer-monitor");
                // Daemon, so a still-running monitor thread never keeps the JVM alive on exit.
                thread.setDaemon(true);
                return thread;
            });
            // The first run has no delay; later runs repeat every intervalSeconds until the count
            // reaches maxAttempts and the executor shuts itself down.
            monitorExecutor.scheduleAtFixedRate(() -> {
                int currentAttempt = attempts.incrementAndGet();
                enforceReplacement("monitor_" + currentAttempt);
                if (currentAttempt >= maxAttempts) {
                    monitorExecutor.shutdown();
                }
            }, 0L, intervalSeconds, TimeUnit.SECONDS);
        }
    }

    private void enforceReplacement(String reason) {
        // Checked on every call, so a disabled config returns before taking the lock or touching
        // any files.
        if (!TaczPackReplacerConfig.ENABLED.get()) {
            if (disabledLogged.compareAndSet(false, true)) {
                LOGGER.info("TaCZ pack replacement is disabled in config/taczpackreplacer.toml");
            }
            return;
        }
        synchronized (replaceLock) {
            Path gameDir = FMLPaths.GAMEDIR.get();
            Path taczDir = gameDir.resolve("tacz");
            Path targetDir = taczDir.resolve("tacz_default_gun");
            Path markerPath = targetDir.resolve(MARKER_FILE);
            try {
                // Order matters: a matching marker ends the attempt cheaply. After that, a pending
                // TaCZ export or a recently written pack each defer the work to a later trigger
                // without writing anything.
                if (isAlreadyReplaced(markerPath)) return;
                if (shouldWaitForTacz(taczDir)) return;
                if (packIsBusy(targetDir)) return;
                Files.createDirectories(taczDir);
                boolean verbose = TaczPackReplacerConfig.VERBOSE.get();
                // The backup runs before any deletion or copy so the previous files are captured;
                // its failures are only logged and do not stop the replacement.
                if (TaczPackReplacerConfig.BACKUP.get()) {
                    backupExisting(targetDir, gameDir);
                }
                TaczPackReplacerConfig.InstallMode mode = TaczPackReplacerConfig.MODE.get();
                if (mode == TaczPackReplacerConfig.InstallMode.REPLACE) {
                    // The temp directory shares the target's parent folder, so both are on one
                    // file system and the final move can be a rename.
                    Path tempDir = taczDir.resolve(".tacz_default_gun_replace_tmp");
                    // Clears leftovers of an earlier failed attempt so stale files never end up in
                    // the new pack.
                    deleteRecursively(tempDir);
                    copyBundledPack(tempDir);
                    applyExtras(tempDir, verbose);
                    // The marker goes into the temp pack so it arrives together with the complete
                    // pack. If anything fails before the move, the target keeps its old marker and
                    // a later attempt retries.
                    writeMarker(tempDir.resolve(MARKER_FILE));
                    // The old pack is deleted only after the new one is fully assembled; files the
                    // bundle lacks therefore disappear in this mode.
                    deleteRecursively(targetDir);
                    moveDirectory(tempDir, targetDir);
                } else {
                    // Other modes copy over the existing pack in place: bundled files are
                    // overwritten, extra files already there remain, and the marker is written
                    // last.
                    copyBundledPack(targetDir);
                    applyExtras(targetDir, verbose);
                    writeMarker(markerPath);
                }
                LOGGER.info("TaCZ default gun pack replaced successfully ({}, mode={})", reason, mode);
                if (taczExportedThisLaunch.get()) {
                    LOGGER.info("TaCZ exported its own pack earlier in this launch, so it may have already read it. Restart once to be sure the overhaul is live.");
                }
            } catch (Exception exception) {
                LOGGER.warn("Failed to replace TaCZ default gun pack ({}): {}", reason, exception.toString());
            }
        }
    }

    /**
     * While TaCZ is loaded and the watch window has not elapsed, waits until
     * {@code .export-state.json} records the default gun pack.
     */
    private boolean shouldWaitForTacz(Path taczDir) {
        // Without TaCZ loaded there is no export to wait for.
        if (!ModList.get().isLoaded("tacz")) return false;
        firstAttemptMillis.compareAndSet(0L, System.currentTimeMillis());
        long waitedMillis = System.currentTimeMillis() - firstAttemptMillis.get();
        // The wait is bounded by the watch window. With 60 watch seconds, an attempt 61 s after
        // the first check has waited 61000 > 60000 ms and proceeds anyway.
        if (waitedMillis > TaczPackReplacerConfig.WATCH_SECONDS.get() * 1000L) return false;
        Path exportState = taczDir.resolve(".export-state.json");
        if (!Files.isRegularFile(exportState)) {
            // TaCZ has not written its export state yet, so it is expected to export this launch.
            taczExportedThisLaunch.set(true);
            return true;
        }
        try {
            String state = Files.readString(exportState, StandardCharsets.UTF_8);
            // The default pack is already recorded as exported.
            if (state.contains("tacz_default_gun")) return false;
            taczExportedThisLaunch.set(true);
            return true;
        } catch (IOException e) {
            // An unreadable state file is treated like a pending export, so the attempt waits.
            return true;
        }
    }

    /**
     * If any file in the existing pack was modified within the quiet window, assume it
     * is still being written and let a later attempt retry.
     */
    private boolean packIsBusy(Path targetDir) {
        int quietSeconds = TaczPackReplacerConfig.QUIET_SECONDS.get();
        // A quiet window of 0 or less disables the check, and a missing pack has nothing in
        // progress.
        if (quietSeconds <= 0 || !Files.isDirectory(targetDir)) return false;
        try (Stream<Path> stream = Files.walk(targetDir)) {
            long newest = stream
                    .mapToLong(path -> {
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (IOException e) {
                            return 0L;
                        }
                    })
                    .max()
                    .orElse(0L);
            // The pack is busy only if the newest time is real and recent. With 10 quiet seconds,
            // a file written 4 s ago gives 4000 < 10000, which defers the attempt.
            return newest > 0L && (System.currentTimeMillis() - newest) < quietSeconds * 1000L;
        } catch (IOException e) {
            // A failed walk counts as busy, so the attempt is postponed.
            return true;
        }
    }

    /**
     * Post-process the freshly copied pack on disk (never the bundled jar contents).
     */
    private void applyExtras(Path packRoot, boolean verbose) {
        if (!TaczPackReplacerConfig.REALISTIC_DISTANCE.get()) return;
        // Runs on the destination copy, so in REPLACE mode it edits the temp pack before the
        // marker is written.
        int changed = SoundRealism.apply(packRoot, verbose);
        if (changed > 0) {
            LOGGER.info("Applied per-weapon-class sound distances to {} gun(s)", changed);
        }
    }

    private void writeMarker(Path markerPath) throws IOException {
        // CREATE plus TRUNCATE_EXISTING replaces any previous marker content entirely.
        Files.writeString(markerPath, markerValue(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Version + bundled-pack shape + our config. Any of these changing causes a fresh copy.
     */
    private String markerValue() {
        // Example shape: taczpackreplacer-v2|version|120-3400000|config fingerprint, where
        // 120-3400000 means 120 files totalling 3400000 bytes.
        return MARKER_PREFIX + "|" + modVersion + "|" + bundledPackFingerprint()
                + "|" + TaczPackReplacerConfig.fingerprint();
    }

    private String bundledPackFingerprint() {
        String cached = packFingerprint.get();
        if (cached != null) return cached;
        // Kept as the result when the walk fails. It is cached too, so after a failure the value
        // stays unknown for the rest of the launch.
        String value = "unknown";
        try (ResourceRoot resourceRoot = openBundledResourceRoot();
             Stream<Path> stream = Files.walk(resourceRoot.path())) {
            long count = 0L;
            long bytes = 0L;
            // Only regular files count; directories add nothing to the count or the bytes.
            for (Path path : stream.filter(Files::isRegularFile).toList()) {
                count += 1L;
                bytes += Files.size(path);
            }
            value = count + "-" + bytes;
        } catch (Exception e) {
            LOGGER.warn("Could not fingerprint the bundled pack: {}", e.toString());
        }
        // compareAndSet lets the first finished computation win, and every caller returns that
        // stored value.
        packFingerprint.compareAndSet(null, value);
        return packFingerprint.get();
    }

    private boolean isAlreadyReplaced(Path markerPath) throws IOException {
        if (!Files.exists(markerPath)) return false;
        // Trimmed so trailing whitespace or a newline in the file does not break the match; read
        // errors propagate to the catch in enforceReplacement.
        String markerText = Files.readString(markerPath, StandardCharsets.UTF_8).trim();
        return markerValue().equals(markerText);
    }

    private void copyBundledPack(Path destinationRoot) throws IOException, URISyntaxException {
        try (ResourceRoot resourceRoot = openBundledResourceRoot()) {
            // Never replace a good pack with an incomplete bundled one.
            validateBundledPack(resourceRoot.path());
            copyRecursively(resourceRoot.path(), destinationRoot);
        }
    }

    private void validateBundledPack(Path root) throws IOException {
        // Three checks run before anything is copied: the meta file exists, the guns index
        // directory exists, and that directory has at least one entry.
        if (!Files.isRegularFile(root.resolve("gunpack.meta.json"))) {
            throw new IOException("bundled pack has no gunpack.meta.json");
        }
        Path gunIndex = root.resolve("data").resolve("tacz").resolve("index").resolve("guns");
        if (!Files.isDirectory(gunIndex)) {
            throw new IOException("bundled pack has no data/tacz/index/guns directory");
        }
        try (Stream<Path> stream = Files.list(gunIndex)) {
            if (stream.findAny().isEmpty()) {
                throw new IOException("bundled pack contains no gun index files");
            }
        }
    }

    private ResourceRoot openBundledResourceRoot() throws IOException, URISyntaxException {
        URL url = TaczPackReplacerMod.class.getClassLoader().getResource(RESOURCE_FOLDER);
        if (url == null) {
            throw new IOException("Missing bundled resource folder: " + RESOURCE_FOLDER);
        }
        URI uri = url.toURI();
        // Inside a jar the resource has to be read through a zip file system.
        if ("jar".equalsIgnoreCase(uri.getScheme())) {
            try {
                // A file system opened here is handed to ResourceRoot so that closing the root
                // releases it.
                FileSystem fileSystem = FileSystems.newFileSystem(uri, Map.of());
                return new ResourceRoot(fileSystem.getPath("/" + RESOURCE_FOLDER), fileSystem);
            } catch (FileSystemAlreadyExistsException alreadyOpen) {
                // This jar file system was already open, so it is reused and passed as null, which
                // leaves it open when the ResourceRoot closes.
                FileSystem fileSystem = FileSystems.getFileSystem(uri);
                return new ResourceRoot(fileSystem.getPath("/" + RESOURCE_FOLDER), null);
            }
        }
        // A resource in a plain directory uses the default file system, which is never closed.
        return new ResourceRoot(Paths.get(uri), null);
    }

    private void copyRecursively(Path sourceRoot, Path destinationRoot) throws IOException {
        Files.walkFileTree(sourceRoot, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path relative = sourceRoot.relativize(dir);
                // The relative path is resolved via toString because the source may belong to the
                // jar's zip file system; resolving a Path from another provider would throw
                // ProviderMismatchException.
                Path destination = destinationRoot.resolve(relative.toString());
                Files.createDirectories(destination);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path relative = sourceRoot.relativize(file);
                Path destination = destinationRoot.resolve(relative.toString());
                Files.createDirectories(destination.getParent());
                // REPLACE_EXISTING lets the in-place mode overwrite files of the old pack.
                Files.copy(file, destination, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Zip the pack we are about to replace so the previous pack remains retrievable. */
    private void backupExisting(Path targetDir, Path gameDir) {
        // No existing pack means nothing to back up.
        if (!Files.isDirectory(targetDir)) return;
        try {
            Path backupDir = gameDir.resolve("tacz_backup").resolve("tacz_default_gun");
            Files.createDirectories(backupDir);
            // The timestamp, down to the second, gives each backup zip its own name, so earlier
            // backups are kept beside it.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            Path zipPath = backupDir.resolve(MOD_ID + "-backup-" + stamp + ".zip");
            try (OutputStream out = Files.newOutputStream(zipPath);
                 ZipOutputStream zip = new ZipOutputStream(out);
                 Stream<Path> files = Files.walk(targetDir)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    // Entry names are relative to the pack root, with backslashes turned into
                    // forward slashes, since zip entry names use '/' separators.
                    zip.putNextEntry(new ZipEntry(targetDir.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
            LOGGER.info("Backed up the previous gun pack to {}", zipPath);
        } catch (IOException e) {
            LOGGER.warn("Could not back up the previous gun pack: {}", e.toString());
        }
    }

    private void moveDirectory(Path source, Path target) throws IOException {
        try {
            // Any IOException from the atomic attempt, not only an unsupported atomic move, falls
            // back to an ordinary move.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void deleteRecursively(Path path) throws IOException {
        // A missing path is a no-op, so callers may delete directories that were never created.
        if (!Files.exists(path)) return;
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // Directories are deleted after their contents, so they are empty when removed.
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Pairs the pack root path with the file system to close. That file system is null when it was
     * not opened here or is the default one, and try-with-resources closes it after use.
     */
    private record ResourceRoot(Path path, FileSystem fileSystemToClose) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            // The isOpen check makes a second close harmless.
            if (fileSystemToClose != null && fileSystemToClose.isOpen()) {
                fileSystemToClose.close();
            }
        }
    }
}
