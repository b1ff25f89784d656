// Stand-in for NeoForge's (FML's) FMLLoadCompleteEvent, which no registry serves.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Posted on the mod bus after every setup event. */
public class FMLLoadCompleteEvent extends Event {
}
