// Stand-in for Minecraft's World (obfuscated yc): an in-memory world of loaded chunks, tile
// entities and time, with the Bukkit world view the server adds.
package net.minecraft.src;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.craftbukkit.CraftWorld;

public class yc {
    /** Whether this is a client's world. */
    public boolean I;
    public int spawnProtection;
    private final Map<Long, zz> chunks = new HashMap<Long, zz>();
    private final Map<String, TileEntity> tiles = new HashMap<String, TileEntity>();
    private final CraftWorld bukkit;
    private long time;

    public yc(File folder, long seed, int environment) {
        bukkit = new CraftWorld(this, folder, seed, environment);
    }

    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
    }

    public CraftWorld getWorld() {
        return bukkit;
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return chunks.containsKey(key(chunkX, chunkZ));
    }

    /** The loaded chunk, or an empty chunk when it is not loaded. */
    public zz e(int chunkX, int chunkZ) {
        zz chunk = chunks.get(key(chunkX, chunkZ));
        return chunk != null ? chunk : new zy(chunkX, chunkZ);
    }

    /** Loads the chunk, empty and not yet populated, if it is not loaded. */
    public zz loadChunk(int chunkX, int chunkZ) {
        zz chunk = chunks.get(key(chunkX, chunkZ));
        if (chunk == null) chunks.put(key(chunkX, chunkZ), chunk = new zz(chunkX, chunkZ));
        return chunk;
    }

    public void unloadChunk(int chunkX, int chunkZ) {
        chunks.remove(key(chunkX, chunkZ));
    }

    /** Writes every loaded chunk, which clears its unsaved flag. */
    public void saveChunks() {
        for (zz chunk : chunks.values()) chunk.l = false;
    }

    private zz chunkAt(int x, int y, int z) {
        return y < 0 || y >= 256 ? null : chunks.get(key(x >> 4, z >> 4));
    }

    public int a(int x, int y, int z) {
        zz chunk = chunkAt(x, y, z);
        return chunk == null ? 0 : chunk.ids[zz.index(x, y, z)];
    }

    public int h(int x, int y, int z) {
        zz chunk = chunkAt(x, y, z);
        return chunk == null ? 0 : chunk.metas[zz.index(x, y, z)];
    }

    /** Sets block id and meta; false outside the world or in a chunk that is not loaded. */
    public boolean c(int x, int y, int z, int id, int meta) {
        zz chunk = chunkAt(x, y, z);
        if (chunk == null) return false;
        chunk.ids[zz.index(x, y, z)] = (short) id;
        chunk.metas[zz.index(x, y, z)] = (byte) meta;
        chunk.l = true;
        return true;
    }

    /** One above the highest non-air block of the column. */
    public int f(int x, int z) {
        for (int y = 255; y >= 0; y--) {
            if (a(x, y, z) != 0) return y + 1;
        }
        return 0;
    }

    /** The world's height. */
    public int O() {
        return 256;
    }

    /** The world's total time in ticks. */
    public long F() {
        return time;
    }

    public boolean isDaytime() {
        return time % 24000 < 12000;
    }

    public void tick() {
        time++;
    }

    public TileEntity q(int x, int y, int z) {
        return tiles.get(x + ":" + y + ":" + z);
    }

    public void a(int x, int y, int z, TileEntity tile) {
        tiles.put(x + ":" + y + ":" + z, tile);
        tile.k = this;
        tile.l = x;
        tile.m = y;
        tile.n = z;
    }

    /** Whether the player may break blocks here: not within the spawn protection around 0, 0. */
    public boolean a(qx player, int x, int y, int z) {
        return Math.max(Math.abs(x), Math.abs(z)) >= spawnProtection;
    }
}
