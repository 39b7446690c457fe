// Stand-in for Minecraft's Chunk (obfuscated zz): 16x256x16 block ids and metas, with the
// populated (k) and unsaved (l) flags.
package net.minecraft.src;

public class zz {
    public final int g;
    public final int h;
    public boolean k;
    public boolean l;
    final short[] ids = new short[16 * 16 * 256];
    final byte[] metas = new byte[16 * 16 * 256];

    public zz(int x, int z) {
        g = x;
        h = z;
    }

    static int index(int x, int y, int z) {
        return ((x & 15) * 16 + (z & 15)) * 256 + y;
    }
}
