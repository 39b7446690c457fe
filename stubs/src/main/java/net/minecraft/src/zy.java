// Stand-in for Minecraft's EmptyChunk (obfuscated zy): what the world hands out for a chunk that
// is not loaded.
package net.minecraft.src;

public class zy extends zz {
    public zy(int x, int z) {
        super(x, z);
    }
}
