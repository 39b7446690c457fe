/*
 * The entry transformer joins five classpath hash manifests into one lookup at construction, and
 * construction fails if any manifest is missing. Names absent from the manifests are delegated to
 * LegacyTransformer. A listed class is hashed, and if the digest is under name plus ".patched" it
 * is returned as is. Otherwise the digest must appear under the plain name, and the class is
 * dispatched by name to one patch class. A mismatch or any Exception from a patch is logged, and
 * the original bytes are returned.
 */
package fzo.unified;

import cpw.mods.fml.relauncher.IClassTransformer;

import fzo.batch.BatchPatch;
import fzo.machines.MachinePatch;
import fzo.rail.AnchorPatch;
import fzo.remaining.DrillPatch;
import fzo.remaining.RemainingPatch;
import fzo.worldgen.VolcanoPatch;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

public final class Transformer implements IClassTransformer {
    private final IClassTransformer legacy = new LegacyTransformer();
    /**
     * All five manifests share this one Properties, so a key present in two files keeps the value
     * from the later load.
     */
    private final Properties hashes = new Properties();

    public Transformer() {
        // The load order decides which manifest wins when keys collide.
        load("/rail-input-hashes.properties");
        load("/machine-input-hashes.properties");
        load("/batch-input-hashes.properties");
        load("/remaining-input-hashes.properties");
        load("/volcano-input-hashes.properties");
    }

    private void load(String path) {
        InputStream input = Transformer.class.getResourceAsStream(path);
        // A missing resource makes the constructor throw rather than run with a partial allowlist.
        if (input == null) throw new IllegalStateException("Missing hash manifest: " + path);
        try {
            hashes.load(input);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // The stream is closed on every path, and a failure to close is ignored.
            try { input.close(); } catch (IOException ignored) {}
        }
    }

    @Override
    public byte[] transform(String name, byte[] input) {
        if (input == null || name == null) return input;
        // Digests are only computed for manifest names; everything else goes to the legacy
        // allowlist, which applies its own rules.
        if (!hashes.containsKey(name)) return legacy.transform(name, input);
        String hash = sha256(input);
        try {
            // Bytes that already match a listed patched digest come back untouched, so applying
            // the transformer twice does not patch twice. A class without a patched key matches
            // nothing here.
            boolean idempotent = Arrays.asList(
                    hashes.getProperty(name + ".patched", "").split(",")).contains(hash);
            if (idempotent) return input;
            // Values are split on commas with no trimming, so a space beside a comma prevents that
            // digest from ever matching.
            if (!Arrays.asList(hashes.getProperty(name).split(",")).contains(hash)) {
                throw new IllegalStateException("input SHA-256 mismatch: " + hash);
            }
            // Conditions are tried in order: the volcano class, then the advanced machine class,
            // then BatchPatch.TARGETS, then RemainingPatch.TARGETS (patched by DrillPatch). Any
            // other manifest-listed name falls to AnchorPatch. Each patch receives its own copy of
            // the input.
            byte[] output = name.equals("com.eloraam.redpower.world.WorldGenVolcano")
                    ? VolcanoPatch.apply(name, input.clone())
                    : name.equals("ic2.advancedmachines.common.TileEntityAdvancedMachine")
                    ? MachinePatch.apply(name, input.clone())
                    : Arrays.asList(BatchPatch.TARGETS).contains(name)
                    ? BatchPatch.apply(name, input.clone())
                    : Arrays.asList(RemainingPatch.TARGETS).contains(name)
                    ? DrillPatch.apply(name, input.clone())
                    : AnchorPatch.apply(name, input.clone());
            // The verified message is printed only after the chosen patch returns without
            // throwing.
            System.out.println("[FZOIndustrialCompat-v0.3.8] Verified " + name
                    + "; input SHA-256=" + hash);
            if (name.equals("ic2.advancedmachines.common.TileEntityAdvancedMachine")) {
                System.out.println("[FZOIndustrialCompat-v0.3.8] FINAL Advanced Machines: active TOTAL=32 EU/t; idle spin=1 EU/t; insufficient energy pauses processing; stock speed/recipes/upgrades retained");
            }
            return output;
        } catch (Exception e) {
            System.err.println("[FZOIndustrialCompat-v0.3.8] FAIL-SAFE " + name + ": " + e
                    + "; original class restored");
            return input;
        }
    }

    /**
     * Produces the same lowercase, zero-padded 64-character hex as the legacy helper, so both sets
     * of digests compare alike.
     */
    public static String sha256(byte[] input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input);
            StringBuilder result = new StringBuilder();
            for (byte b : digest) {
                int value = b & 0xff;
                if (value < 16) result.append('0');
                result.append(Integer.toHexString(value));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
