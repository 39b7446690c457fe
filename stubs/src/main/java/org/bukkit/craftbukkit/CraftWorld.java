// Stand-in for the server's Bukkit world: folder, seed, environment, loaded chunks and the living
// entities in it.
package org.bukkit.craftbukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.src.yc;

import org.bukkit.World;
import org.bukkit.entity.LivingEntity;

public class CraftWorld implements World {
    private final yc handle;
    private final File folder;
    private final long seed;
    private final Environment environment;
    private final List<LivingEntity> living = new ArrayList<LivingEntity>();

    public CraftWorld(yc handle, File folder, long seed, int environment) {
        this.handle = handle;
        this.folder = folder;
        this.seed = seed;
        Environment found = null;
        for (Environment candidate : Environment.values()) if (candidate.getId() == environment) found = candidate;
        if (found == null) throw new IllegalArgumentException("environment " + environment);
        this.environment = found;
    }

    public File getWorldFolder() { return folder; }

    public boolean isChunkLoaded(int x, int z) { return handle.isChunkLoaded(x, z); }

    public long getSeed() { return seed; }

    public Environment getEnvironment() { return environment; }

    /**
     * Returns the stub's own list, so changing it changes the world, while the server builds a
     * fresh list on each call.
     */
    public List<LivingEntity> getLivingEntities() { return living; }

    /** Adds a living entity standing at this position. */
    public CraftLivingEntity spawn(double x, double y, double z) {
        CraftLivingEntity entity = new CraftLivingEntity(new org.bukkit.Location(this, x, y, z));
        living.add(entity);
        return entity;
    }
}
