// Stand-in for NeoForge's ServerStartingEvent, which no registry serves.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/** Posted on NeoForge.EVENT_BUS as the server starts. */
public class ServerStartingEvent extends Event {
}
