// Stand-in for Minecraft's ItemInWorldManager: a server player's game mode and block breaking.
package net.minecraft.src;

public class ItemInWorldManager {
    private final iq player;
    public boolean creative;

    public ItemInWorldManager(iq player) {
        this.player = player;
    }

    /** Whether the player is in creative mode. */
    public boolean d() {
        return creative;
    }

    /** Breaks the block as the player, then lets the held item know. */
    public boolean b(int x, int y, int z) {
        yc world = player.p;
        int id = world.a(x, y, z);
        if (id == 0 || !world.a(player, x, y, z)) return false;
        world.c(x, y, z, 0, 0);
        ur held = player.held;
        // The held item is told of the break even in creative mode, which Minecraft's block
        // breaking skips.
        if (held != null && held.b() != null) held.b().a(held, world, id, x, y, z, player);
        return true;
    }
}
