// Stand-in for the game and its mod loader (Minecraft with NeoForge), which are not rebuilt: it
// constructs the mod from its jar, posts the startup events and stays up as a running game does.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import com.ralmera.taczpackreplacer.TaczPackReplacerMod;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

public final class GameHost {
    private GameHost() {
    }

    /** Arguments: the game directory, then the ids of the other installed mods, such as tacz. */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: java -jar taczpackreplacer-<version>-host.jar <game dir> [mod id ...]");
            System.exit(2);
        }
        start(Path.of(args[0]), Arrays.asList(args).subList(1, args.length));
        // The startup monitor retries on daemon threads, which live as long as the game does.
        System.in.transferTo(OutputStream.nullOutputStream());
    }

    /** Loads the mod as the loader does and posts its startup events; answers the constructed mod. */
    public static TaczPackReplacerMod start(Path gameDir, List<String> otherModIds) {
        FMLPaths.loadAbsolutePaths(gameDir);
        List<String> modIds = new ArrayList<>(otherModIds);
        modIds.add(TaczPackReplacerMod.MOD_ID);
        ModList.of(modIds);

        var modsToml = new TomlParser().parse(GameHost.class.getClassLoader().getResource("META-INF/neoforge.mods.toml"));
        List<Config> mods = modsToml.get("mods");
        String version = mods.stream().filter(mod -> TaczPackReplacerMod.MOD_ID.equals(mod.get("modId")))
                .findFirst().orElseThrow().get("version");

        var modBus = BusBuilder.builder().build();
        var mod = new TaczPackReplacerMod(modBus, new ModContainer(version));
        // The real loader also posts other lifecycle events between these two, such as the
        // side-specific setup events; this stub posts only these.
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLLoadCompleteEvent());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
        return mod;
    }
}
