// Stand-in for RedPower's ore generator: the mineral block, its meta and the vein size.
package com.eloraam.redpower.world;

public class WorldGenCustomOre {
    public int minableBlockId;
    public int minableBlockMeta;
    public int numberOfBlocks;

    public WorldGenCustomOre(int id, int meta, int number) {
        minableBlockId = id;
        minableBlockMeta = meta;
        numberOfBlocks = number;
    }
}
