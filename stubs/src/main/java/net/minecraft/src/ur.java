// Stand-in for Minecraft's ItemStack (obfuscated ur): item id, size, damage and tag.
package net.minecraft.src;

public class ur {
    public int a;
    public int c;
    public bq d;
    private int e;

    public ur(int id, int size, int damage) {
        c = id;
        a = size;
        e = damage;
    }

    /** The item of this stack. */
    public up b() {
        return up.e[c];
    }
}
