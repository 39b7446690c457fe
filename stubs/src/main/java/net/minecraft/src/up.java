// Stand-in for Minecraft's Item (obfuscated up): the item table and the questions asked of an item.
package net.minecraft.src;

public class up {
    public static final up[] e = new up[32000];
    public final int id;

    public up(int id) {
        this.id = id;
        e[id] = this;
    }

    /** Whether this item can harvest the block. */
    public boolean a(amq block) {
        return false;
    }

    /** Called after the item broke a block; returns whether the item was used. */
    public boolean a(ur stack, yc world, int blockId, int x, int y, int z, md entity) {
        return false;
    }
}
