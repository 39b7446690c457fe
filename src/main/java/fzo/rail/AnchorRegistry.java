/*
 * Keeps anchor claims in a Properties file, mapping each position key to the lowercased owner, a
 * tab and W or P. The file is loaded lazily on the first claim or remove call, and every later
 * call works on the in-memory copy. Both public methods are synchronized and write the whole file
 * through save.
 */
package fzo.rail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

/** Persistent claim ledger of placed anchors keyed by dimension:x:y:z.
 *
 *  Each owner may hold at most two claims per anchor type (world or
 *  personal). Every change is written to disk immediately and rolled back
 *  in memory if the save fails. */
public final class AnchorRegistry {
    private final File file;
    private final Properties claims = new Properties();
    /**
     * Stays false until a load succeeds, so a failed load is tried again on the next call.
     */
    private boolean loaded;

    public AnchorRegistry(File file) {
        this.file = file;
    }

    /**
     * Every entry is checked before any is copied in, so one bad line throws IOException and
     * leaves claims empty.
     */
    private void load() throws IOException {
        if (loaded) return;
        Properties loadedClaims = new Properties();
        if (file.exists()) {
            FileInputStream input = new FileInputStream(file);
            try { loadedClaims.load(input); } finally { input.close(); }
            for (String key : loadedClaims.stringPropertyNames()) {
                String value = loadedClaims.getProperty(key);
                // A key must be four optionally negative integers joined by colons, for example
                // "0:10:64:-3"; a value must be non-empty text without tab or line breaks, then a
                // tab, then W or P.
                if (!key.matches("-?\\d+:-?\\d+:-?\\d+:-?\\d+")
                        || value == null
                        || !value.matches("[^\\t\\r\\n]+\\t[WP]")) {
                    throw new IOException("Invalid anchor registry entry: "
                            + key);
                }
            }
        }
        claims.putAll(loadedClaims);
        loaded = true;
    }

    public synchronized boolean claim(String key, String owner, boolean personal)
            throws IOException {
        load();
        // Null, empty and control-character owners are rejected with false, as is the reserved
        // bracketed name; a tab or line break would break the value format.
        if (owner == null || owner.length() == 0 ||
                owner.equals("[Railcraft]") || owner.indexOf('\t') >= 0 ||
                owner.indexOf('\n') >= 0 || owner.indexOf('\r') >= 0) {
            return false;
        }
        // Owner names are compared without regard to case: for example "Ab" claiming a world
        // anchor is stored as "ab\tW".
        String newValue = owner.toLowerCase(Locale.ROOT) + '\t'
                + (personal ? 'P' : 'W');
        String oldValue = claims.getProperty(key);
        // Re-claiming a key the owner already holds with the same type succeeds without writing to
        // disk.
        if (newValue.equals(oldValue)) return true;
        int liveForPartition = 0;
        // Counts other keys with an identical value, which means the same owner and the same type.
        // Two existing claims are the limit, so a third one is refused.
        for (String candidate : claims.stringPropertyNames()) {
            if (!candidate.equals(key) && newValue.equals(claims.getProperty(candidate)))
                liveForPartition++;
        }
        if (liveForPartition >= 2) return false;
        // A key held by a different owner or type is overwritten here.
        claims.setProperty(key, newValue);
        try {
            save();
            return true;
        } catch (IOException ex) {
            // Restores the previous state of this key before rethrowing the error, so memory
            // matches the last successful save.
            if (oldValue == null) claims.remove(key);
            else claims.setProperty(key, oldValue);
            throw ex;
        }
    }

    public synchronized void remove(String key) throws IOException {
        load();
        String old = (String) claims.remove(key);
        // Removing a key that is not present changes nothing and skips the save.
        if (old == null) return;
        try { save(); } catch (IOException ex) { claims.setProperty(key, old); throw ex; }
    }

    private void save() throws IOException {
        File directory = file.getAbsoluteFile().getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create " + directory);
        // The temporary file is created in the target's own directory so the move stays on one
        // filesystem. It is synced to disk before the move, and the finally block deletes it if
        // the move did not happen.
        File temporary = File.createTempFile("fzo-anchor-", ".tmp", directory);
        try {
            FileOutputStream output = new FileOutputStream(temporary);
            try {
                claims.store(output, "FZO placed anchors: dimension:x:y:z = owner + tab + W/P");
                output.getFD().sync();
            } finally { output.close(); }
            /* Fall back to a plain replace when the filesystem refuses an
             * atomic move. */
            try {
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } finally { if (temporary.exists()) temporary.delete(); }
    }
}
