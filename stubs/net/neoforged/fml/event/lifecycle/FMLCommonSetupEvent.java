// Stand-in for NeoForge's (FML's) FMLCommonSetupEvent, which no registry serves.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Posted on the mod bus once mods are constructed. */
public class FMLCommonSetupEvent extends Event {
    /** The host has no parallel dispatch, so the work runs at once on the posting thread. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
