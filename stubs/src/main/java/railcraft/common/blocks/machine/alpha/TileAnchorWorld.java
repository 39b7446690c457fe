// Stand-in for Railcraft's world anchor: holds a chunk loading ticket for its chunk while its
// requirements hold (not redstone-powered, fuelled where it burns fuel), and releases it otherwise.
package railcraft.common.blocks.machine.alpha;

import net.minecraft.src.bq;
import net.minecraftforge.common.ForgeChunkManager;
import railcraft.common.blocks.machine.TileMachineBase;

public class TileAnchorWorld extends TileMachineBase {
    public ForgeChunkManager.Ticket ticket;
    public boolean powered;
    public int fuel;

    public void g() {
        if (k == null || k.I) return;
        if (fuel > 0) fuel--;
        if (ticket == null) {
            if (meetsTicketRequirements()) forceChunkLoading(ForgeChunkManager.requestTicket(k));
        } else if (!meetsTicketRequirements()) {
            releaseTicket();
        }
    }

    public boolean meetsTicketRequirements() {
        return !isPowered() && (hasFuel() || getRefuelTime() <= 0);
    }

    public void forceChunkLoading(ForgeChunkManager.Ticket ticket) {
        this.ticket = ticket;
        ForgeChunkManager.forceChunk(ticket, l >> 4, n >> 4);
    }

    public void releaseTicket() {
        ForgeChunkManager.releaseTicket(ticket);
        ticket = null;
    }

    public void onBlockRemoval() {
        releaseTicket();
    }

    public void a(bq tag) {
        fuel = tag.e("fuel");
    }

    public void b(bq tag) {
        tag.a("fuel", fuel);
    }

    public int getDimension() {
        return 0;
    }

    public boolean isPowered() {
        return powered;
    }

    public boolean hasFuel() {
        return fuel > 0;
    }

    /** Ticks of loading one fuel item buys; a world anchor burns no fuel. */
    public int getRefuelTime() {
        return 0;
    }
}
