// Stand-in for Minecraft's TileEntity: its world (k) and position (l, m, n).
package net.minecraft.src;

/**
 * Minecraft's TileEntity also declares update, save and load methods, which this one lacks.
 */
public class TileEntity {
    public yc k;
    public int l;
    public int m;
    public int n;
}
