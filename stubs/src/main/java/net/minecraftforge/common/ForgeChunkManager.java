// Stand-in for Forge's chunk loading manager: tickets that keep chunks forced until released.
package net.minecraftforge.common;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.src.yc;

public class ForgeChunkManager {
    public static class Ticket {
        public final yc world;
        public final Set<String> chunks = new HashSet<String>();
        public boolean released;

        Ticket(yc world) {
            this.world = world;
        }
    }

    /**
     * This stub always gives a new ticket, while Forge's requestTicket can give null once the
     * mod's ticket quota is spent.
     */
    public static Ticket requestTicket(yc world) {
        return new Ticket(world);
    }

    public static void forceChunk(Ticket ticket, int chunkX, int chunkZ) {
        if (!ticket.released) ticket.chunks.add(chunkX + ":" + chunkZ);
    }

    public static void releaseTicket(Ticket ticket) {
        if (ticket == null) return;
        ticket.released = true;
        ticket.chunks.clear();
    }
}
