/*
 * Copies a 107-by-107 column region centred on the given position into an in-memory snapshot,
 * where generation code can edit it through WorldView while each edit is recorded with its
 * original and new block. The recorded edits become a plan that can be saved to a binary file,
 * loaded back, and replayed against the live world through an adapter in four phases: block
 * changes, leaf decay, plant cleanup, then vine trimming. Capture and apply are both resumable:
 * each call does a bounded batch before a nanoTime deadline and keeps its position in cursor
 * fields, so callers repeat the call until it returns true.
 */
package fzo.worldgen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class VolcanoPlan {
    /**
     * An odd side with origin offset 53 puts the given position in the middle column, 53 cells
     * from each edge.
     */
    static final int SIDE = 107;
    static final int CELLS = SIDE * SIDE;
    static final int MAGIC = 1180323889;
    /**
     * One daemon thread, so submitted tasks run one at a time in submission order and never keep
     * the JVM alive.
     */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "FZO volcano snapshot planner");
            thread.setDaemon(true);
            return thread;
        }
    });

    final int ox;
    final int oz;
    /**
     * Each entry is {key, old id, old meta, new id, new meta}, the same layout Snapshot.set builds
     * and save writes.
     */
    final List<int[]> changes;
    final int[] cleanup;
    final int[] decay;
    /**
     * Cursors carry progress between apply calls and are not saved, so a loaded plan replays from
     * the start; vineCursor stays -1 until the vine phase begins.
     */
    int cursor;
    int cleanCursor;
    int decayCursor;
    /**
     * Counts changes left out because the live block no longer matched the recorded original.
     */
    int skipped;
    int vineCursor = -1;

    VolcanoPlan(Snapshot snapshot) {
        this.ox = snapshot.ox;
        this.oz = snapshot.oz;
        this.changes = new ArrayList<int[]>();
        List<int[]> supports = new ArrayList<int[]>();
        Set<Integer> cleanup = new TreeSet<Integer>();
        for (int[] change : snapshot.changes.values()) {
            // A cell set and later restored to its original id and meta is dropped as a no-op.
            if (change[1] == change[3] && change[2] == change[4]) {
                continue;
            }
            // changes to ids 10 and 11 are applied after all others
            if (change[3] == 10 || change[3] == 11) {
                supports.add(change);
            } else {
                changes.add(change);
            }
            int x = snapshot.x(change[0]), y = snapshot.y(change[0]), z = snapshot.z(change[0]);
            int[][] near = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
            for (int[] d : near) {
                int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                // Keeps only neighbours inside the grid and strictly between y 0 and the ceiling.
                if (snapshot.col(nx, nz) >= 0 && ny > 0 && ny < snapshot.ceiling()) {
                    cleanup.add(snapshot.key(nx, ny, nz));
                }
            }
        }
        // extend cleanup upwards through stacked plants
        for (int key : new ArrayList<Integer>(cleanup)) {
            int x = snapshot.x(key), z = snapshot.z(key);
            int y = snapshot.y(key) + 1;
            while (y < snapshot.ceiling() && snapshot.plant(x, y, z)) {
                cleanup.add(snapshot.key(x, y, z));
                y++;
            }
        }
        changes.addAll(supports);
        this.cleanup = new int[cleanup.size()];
        int index = 0;
        for (int key : cleanup) this.cleanup[index++] = key;
        this.decay = new int[snapshot.decay.size()];
        index = 0;
        for (int key : snapshot.decay) this.decay[index++] = key;
    }

    VolcanoPlan(int ox, int oz, List<int[]> changes, int[] cleanup, int[] decay) {
        this.ox = ox;
        this.oz = oz;
        this.changes = changes;
        this.cleanup = cleanup;
        this.decay = decay;
    }

    // keys pack (column * 256 + y), column = localX * SIDE + localZ
    int x(int key) {
        // Example: local x 2, local z 5, y 64 gives column 2*107+5=219 and key 219*256+64=56128;
        // 56128/256=219, 219/107=2, 219%107=5, and 56128&0xff=64.
        return ox + key / 256 / SIDE;
    }

    int z(int key) {
        return oz + key / 256 % SIDE;
    }

    int y(int key) {
        return key & 0xff;
    }

    void save(File file) throws IOException {
        // Writing to a side file and then atomically moving it means an exception while writing
        // leaves any existing plan file untouched.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(MAGIC);
            out.writeInt(ox);
            out.writeInt(oz);
            out.writeInt(changes.size());
            for (int[] change : changes) {
                for (int value : change) out.writeInt(value);
            }
            out.writeInt(cleanup.length);
            for (int key : cleanup) out.writeInt(key);
            out.writeInt(decay.length);
            for (int key : decay) out.writeInt(key);
        } finally {
            out.close();
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Checked before the caller allocates, so a corrupt count fails with IOException instead of
     * sizing a huge array.
     */
    static int length(DataInputStream in, int max) throws IOException {
        int value = in.readInt();
        if (value < 0 || value > max) throw new IOException("Invalid plan length");
        return value;
    }

    static VolcanoPlan load(File file, int chunkX, int chunkZ) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != MAGIC) throw new IOException("Bad plan header");
            int ox = in.readInt(), oz = in.readInt();
            // The stored origin must match what Snapshot derives from the same chunk position.
            if (ox != chunkX - 53 || oz != chunkZ - 53) throw new IOException("Wrong plan origin");
            int count = length(in, 250000);
            List<int[]> changes = new ArrayList<int[]>();
            for (int i = 0; i < count; i++) {
                int[] change = new int[5];
                for (int j = 0; j < 5; j++) change[j] = in.readInt();
                // Only change keys are range-checked, against CELLS*256 = 2930944.
                if (change[0] < 0 || change[0] >= CELLS * 256) throw new IOException("Bad plan coordinate");
                changes.add(change);
            }
            int[] cleanup = new int[length(in, 500000)];
            for (int i = 0; i < cleanup.length; i++) cleanup[i] = in.readInt();
            int[] decay = new int[length(in, 32768)];
            for (int i = 0; i < decay.length; i++) decay[i] = in.readInt();
            return new VolcanoPlan(ox, oz, changes, cleanup, decay);
        } finally {
            in.close();
        }
    }

    boolean apply(VolcanoHooks.Adapter adapter, long deadline) {
        int budget = 0;
        // At most 96 changes per call, and fewer if the deadline passes first.
        while (cursor < changes.size() && budget++ < 96 && System.nanoTime() < deadline) {
            int[] change = changes.get(cursor++);
            int x = x(change[0]), y = y(change[0]), z = z(change[0]);
            int id = adapter.id(x, y, z), meta = adapter.meta(x, y, z);
            // Already at the target, so a replay after reload neither writes nor counts it as
            // skipped.
            if (id == change[3] && meta == change[4]) continue;
            // Leaf tolerance: same id and the same low three meta bits, for id 18 or a block whose
            // class name matches the given prefix and suffix, so differing upper meta bits still
            // allow the write.
            boolean leaf = id == change[1] && (meta & 7) == (change[2] & 7)
                    && (id == 18 || adapter.blocks[id] != null && adapter.blocks[id].getClass().getName().startsWith("forestry.")
                    && adapter.blocks[id].getClass().getName().endsWith(".BlockLeaves"));
            // && binds tighter: skip when the id differs, or when the meta differs and the leaf
            // tolerance does not apply.
            if (id != change[1] || meta != change[2] && !leaf) skipped++;
            else adapter.set(x, y, z, change[3], change[4]);
        }
        // Each phase returns false until it is finished, so later phases start only after earlier
        // ones are complete.
        if (cursor < changes.size()) return false;
        budget = 0;
        while (decayCursor < decay.length && budget++ < 96 && System.nanoTime() < deadline) {
            int key = decay[decayCursor++];
            // Only positions still holding a leaf are passed to decay.
            if (adapter.leaf(x(key), y(key), z(key))) adapter.decay(x(key), y(key), z(key));
        }
        if (decayCursor < decay.length) return false;
        budget = 0;
        while (cleanCursor < cleanup.length && budget++ < 256 && System.nanoTime() < deadline) {
            int key = cleanup[cleanCursor++];
            int x = x(key), y = y(key), z = z(key);
            // Clears plants the adapter reports cannot stay; the snapshot itself always says they
            // can.
            if (adapter.plant(x, y, z) && !adapter.plantStay(x, y, z)) adapter.set(x, y, z, 0, 0);
        }
        if (cleanCursor < cleanup.length) return false;
        if (vineCursor < 0) vineCursor = cleanup.length;
        budget = 0;
        int[][] near = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        // Walking cleanup from the highest key down visits higher y first within a column, so the
        // vine above has already been trimmed when the one below reads it.
        while (vineCursor > 0 && budget++ < 256 && System.nanoTime() < deadline) {
            int key = cleanup[--vineCursor];
            int x = x(key), y = y(key), z = z(key);
            if (adapter.id(x, y, z) != 106) continue;
            int meta = adapter.meta(x, y, z), next = meta;
            int above = adapter.id(x, y + 1, z) == 106 ? adapter.meta(x, y + 1, z) : 0;
            // drop vine sides that lost their support and are not fed from above
            for (int i = 0; i < 4; i++) {
                // Bit i of the vine meta pairs with the direction near[i].
                if ((meta & 1 << i) != 0 && !adapter.vineSupport(x + near[i][0], y, z + near[i][1]) && (above & 1 << i) == 0) {
                    next &= ~(1 << i);
                }
            }
            // With no sides left, the vine survives only under a supporting block; if it does
            // survive, it is rewritten with meta 0.
            if (next == 0 && !adapter.vineSupport(x, y + 1, z)) adapter.set(x, y, z, 0, 0);
            else if (next != meta) adapter.set(x, y, z, 106, next);
        }
        // True only once every phase has reached its end.
        return vineCursor == 0;
    }

    static final class Snapshot implements VolcanoHooks.WorldView {
        final int ox, oz, ceiling;
        final short[][] ids = new short[CELLS][];
        final byte[][] metas = new byte[CELLS][];
        final int[] heights = new int[CELLS];
        /**
         * Trait bits per block id: 1 wood, 2 leaf, 4 plant, 8 vine support. They are sampled at
         * the first position where capture meets the id, so every block with that id shares them.
         */
        final Map<Integer, Integer> traits = new HashMap<Integer, Integer>();
        /**
         * Insertion order follows each cell's first edit; later edits replace only the new id and
         * meta, so the recorded original survives.
         */
        final LinkedHashMap<Integer, int[]> changes = new LinkedHashMap<Integer, int[]>();
        final Set<Integer> decay = new HashSet<Integer>();
        int column, scanY, scanTop;

        Snapshot(int chunkX, int chunkZ, int ceiling) {
            this.ox = chunkX - 53;
            this.oz = chunkZ - 53;
            this.ceiling = ceiling;
        }

        int col(int x, int z) {
            int lx = x - ox, lz = z - oz;
            // Returns -1 outside the grid; callers treat that as air or reject it.
            return lx < 0 || lx >= SIDE || lz < 0 || lz >= SIDE ? -1 : lx * SIDE + lz;
        }

        int key(int x, int y, int z) {
            return col(x, z) * 256 + y;
        }

        int x(int key) {
            return ox + key / 256 / SIDE;
        }

        int z(int key) {
            return oz + key / 256 % SIDE;
        }

        int y(int key) {
            return key & 0xff;
        }

        @Override
        public int id(int x, int y, int z) {
            int c = col(x, z);
            // Out-of-range or not yet captured positions read as air.
            return c < 0 || y < 0 || y >= ceiling || ids[c] == null ? 0 : ids[c][y] & 65535;
        }

        @Override
        public int meta(int x, int y, int z) {
            int c = col(x, z);
            return c < 0 || y < 0 || y >= ceiling || metas[c] == null ? 0 : metas[c][y] & 255;
        }

        @Override
        public int height(int x, int z) {
            int c = col(x, z);
            return c < 0 ? 0 : heights[c];
        }

        @Override
        public int ceiling() {
            return ceiling;
        }

        int trait(int x, int y, int z) {
            Integer value = traits.get(id(x, y, z));
            return value == null ? 0 : value.intValue();
        }

        @Override
        public boolean wood(int x, int y, int z) {
            return (trait(x, y, z) & 1) != 0;
        }

        @Override
        public boolean leaf(int x, int y, int z) {
            return (trait(x, y, z) & 2) != 0;
        }

        @Override
        public boolean plant(int x, int y, int z) {
            return (trait(x, y, z) & 4) != 0;
        }

        @Override
        public boolean vineSupport(int x, int y, int z) {
            return (trait(x, y, z) & 8) != 0;
        }

        @Override
        public boolean plantStay(int x, int y, int z) {
            return true;
        }

        @Override
        public void decay(int x, int y, int z) {
            // Records the position for the plan instead of decaying anything.
            decay.add(key(x, y, z));
        }

        @Override
        public void set(int x, int y, int z, int id, int meta) {
            int c = col(x, z);
            // Writes outside the captured grid or height range abort planning.
            if (c < 0 || y < 0 || y >= ceiling) throw new IllegalStateException("Plan exceeds snapshot");
            int key = key(x, y, z), old = id(x, y, z), oldMeta = meta(x, y, z);
            int[] change = changes.get(key);
            if (change == null) {
                changes.put(key, new int[]{key, old, oldMeta, id, meta});
            } else {
                change[3] = id;
                change[4] = meta;
            }
            ids[c][y] = (short) id;
            metas[c][y] = (byte) meta;
            // Keeps height one above the top non-air block: placing at y 80 under height 70 gives
            // 81, and clearing y 80 then walks down to the next non-air block.
            if (id != 0 && y >= heights[c]) heights[c] = y + 1;
            else if (id == 0 && y == heights[c] - 1) while (heights[c] > 0 && ids[c][heights[c] - 1] == 0) heights[c]--;
        }

        boolean capture(VolcanoHooks.Adapter adapter, long deadline) {
            int budget = 0;
            // Reads at most 4096 blocks per call; a column's arrays and height are set up when the
            // scan reaches it.
            while (column < CELLS && budget++ < 4096 && System.nanoTime() < deadline) {
                int x = ox + column / SIDE, z = oz + column % SIDE;
                if (ids[column] == null) {
                    ids[column] = new short[256];
                    metas[column] = new byte[256];
                    heights[column] = adapter.height(x, z);
                    // The scan runs up to scanTop inclusive; higher entries stay zero, which id()
                    // reads as air.
                    scanTop = Math.min(ceiling - 1, heights[column]);
                    scanY = 0;
                }
                int id = adapter.id(x, scanY, z);
                ids[column][scanY] = (short) id;
                if (id != 0) {
                    // Meta is read only for non-air blocks; air keeps meta 0.
                    metas[column][scanY] = (byte) adapter.meta(x, scanY, z);
                    if (!traits.containsKey(id)) {
                        int value = (adapter.wood(x, scanY, z) ? 1 : 0) | (adapter.leaf(x, scanY, z) ? 2 : 0)
                                | (adapter.plant(x, scanY, z) ? 4 : 0) | (adapter.vineSupport(x, scanY, z) ? 8 : 0);
                        traits.put(id, value);
                    }
                }
                scanY++;
                if (scanY > scanTop) {
                    column++;
                    scanY = 0;
                }
            }
            // True once every column has been scanned.
            return column == CELLS;
        }
    }
}
