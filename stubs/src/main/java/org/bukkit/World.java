// Stand-in for Bukkit's world interface: the parts the hooks read.
package org.bukkit;

import java.io.File;
import java.util.List;

import org.bukkit.entity.LivingEntity;

public interface World {
    File getWorldFolder();

    boolean isChunkLoaded(int x, int z);

    long getSeed();

    Environment getEnvironment();

    List<LivingEntity> getLivingEntities();

    /**
     * Unlike Bukkit's, this enum has no static lookup by id.
     */
    enum Environment {
        NORMAL(0), NETHER(-1), THE_END(1);

        private final int id;

        Environment(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
