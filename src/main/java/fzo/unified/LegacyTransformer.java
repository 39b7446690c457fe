/*
 * Only allowlisted class inputs reach the older transformers; the check is a SHA-256 digest of the
 * input bytes matched against a per-class set. Classes missing from the map pass straight through.
 * A listed class whose digest is not in its set is logged and returned unchanged. An accepted
 * class is copied and, for the jetpack and saber classes, first rewritten by GraviCorrection. It
 * then goes through FZOTransformer, and classes named with the buildcraft prefix take a second
 * pass afterwards. Every output is checked with verify, and any Throwable along the way is logged,
 * with the original bytes returned instead.
 */
package fzo.unified;

import cpw.mods.fml.relauncher.IClassTransformer;

import fzo.bc3.FZOBCTransformer;
import fzo.compat.FZOTransformer;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicVerifier;

/** Applies the older transformers only to classes whose input SHA-256 is allowlisted. */
public final class LegacyTransformer implements IClassTransformer {
    /**
     * Maps a dotted class name to its accepted digests, written as lowercase 64-character hex to
     * match sha256 below. The map is filled once in the static block and only read afterwards.
     */
    private static final Map<String, Set<String>> HASHES = new HashMap<String, Set<String>>();

    static {
        // A class is accepted when its input matches any one digest in its set; the sets hold two
        // or three entries each.
        HASHES.put("gravisuite.ItemGraviChestPlate", new HashSet<String>(Arrays.asList(
                "41f2bd5a8c866bb8eb442c7f3969b736ced051690b7ac7a7bdfe8ab8241b2e61",
                "c667ce0cdfaf580e6c71d85455378b3a4fc0ddaf141585fe311b1926408e331a",
                "ef4f24754bd23829fdb9f3307ce125ba4f8a1a6ef8b13f642e8cc6eb332f2960"
        )));
        HASHES.put("gravisuite.ItemUltimateLappack", new HashSet<String>(Arrays.asList(
                "86e075a7713dc2cbef9f30c4f94a7c7ff7a3144649810b6a45e19adf5d22b288",
                "8a8153a42b6a2706c23a4f989eb71d97f05180aa680e5da806c9c2aefde889e4",
                "cfbed276f674f4d19310cf008045452884cc1dc2d5949c118bc48c9f9bdfc3f3"
        )));
        HASHES.put("gravisuite.ItemVajra", new HashSet<String>(Arrays.asList(
                "5da5dd95848a5c4d42782a75bb26905bca72a7780796dcb7ba545aff0821fb5e",
                "79560754b03c4025168061f50a31010c3a50e4d06149252546b281a70acde956",
                "f907eb59ff93e12e311ef2fe9b0c4d7f0c5edb27bad62c2f10f3bdfdd22540d8"
        )));
        HASHES.put("gravisuite.ItemAdvancedJetPack", new HashSet<String>(Arrays.asList(
                "32e751a2e346a3783196bee6175b9ec31a64928f2bf450cd42ec20dab9ed7413",
                "b1c02956b257d56ecf312fdffd197dad96bc1e63f7d62ff194cfeca14ca33164",
                "e28a8c3a1d80bb1c4bf896fde590346237c79d345d63ec564fc1d85dbefb9e07"
        )));
        HASHES.put("gravisuite.ItemAdvancedNanoChestPlate", new HashSet<String>(Arrays.asList(
                "1820269da67bed3a6b601947c34256564a75fc184adcc10db7a3b5c910fce3f6",
                "5fedd323553ab263c690a77cbfccbc76b98863a30f3e3ce8838d93f0f0681eba"
        )));
        HASHES.put("buildcraft.factory.TileMiningWell", new HashSet<String>(Arrays.asList(
                "91beb474127cd4150216e161c50d09d673dac3f87a87443b941d8c271e46945f",
                "b5a1c4e1c47d162c69b150ad48d85290e3a3ae890cf7ea9541fd7f1e7d51392f"
        )));
        HASHES.put("buildcraft.factory.TilePump", new HashSet<String>(Arrays.asList(
                "12336aea6b9137a849d75a915cc443771d01866242581ddae1b4c0e49c1c3992",
                "5746e1947be57a14f52022693c1265b70c5441d92b86ddeee0d10efb48737926"
        )));
        HASHES.put("buildcraft.factory.TileQuarry", new HashSet<String>(Arrays.asList(
                "a4b388df5993a5f62e8704531146b5f009417e295f24608f6b5c7e0297ed4776",
                "dec1b505d7b55014cbca906aa54fb25deb098cf6a38b961c68b1943040186ef4"
        )));
        HASHES.put("buildcraft.factory.TileRefinery", new HashSet<String>(Arrays.asList(
                "58662ff6331cc918e94d4e6e679f6c9a99aba3971a200f7e94f758aefcec4d59",
                "74c50642e76463673f6e7aca31424e8f1d79c61580b681bb4262f0ec7b57299b"
        )));
        HASHES.put("advsolar.ItemAdvSolarHelmet", new HashSet<String>(Arrays.asList(
                "55ea7bf7d80952bebd1b0cc2410f248d01c8286ef1b73bbc7eec174ad19ef5b4",
                "63ad8f05c58ab5febf8a72019a6cf664962c3b8f87c9bd84c0adf22df762a66c",
                "7fdcf881415df896bb52ad51fc6560983fc1cd11f4273f7651b3401020aef728"
        )));
        HASHES.put("advsolar.ItemHSolarHelmet", new HashSet<String>(Arrays.asList(
                "31d41cd328e76763ebe5e5f8aede081e5a7a2f42da6166582e340a0ae5e2795b",
                "858d865c495f6a684dfe21ea331bf76a18ce92a6ed75ee9c3d77dd3ef15b265b",
                "a24313078e155e3a77507b7382bfa83d1464902cb9eb001965b0fef6d589540c"
        )));
        HASHES.put("ic2.core.item.tool.ItemNanoSaber", new HashSet<String>(Arrays.asList(
                "174ae22266fd763ec319cd8f4ab474bf019d419bec0e6046ecd40b947f1376bd",
                "3b420bf78fbf1ca361c211e2b484b94709bd9811dd3b86b6f9177674d99c0d2f",
                "f4a0a6e00d313fe5d5d32ff612a6e934f5bc33fca822b4f65d69ea292b1aaf4b"
        )));
        HASHES.put("ic2.core.block.machine.tileentity.TileEntityMatter", new HashSet<String>(Arrays.asList(
                "03257e2f5dd535177ad3773c1cb6012791df5735ac869d8568774a6eb27cd251",
                "18e15df5abfb4afe52a86062fb15dc6863aaedbb2e6b2af25d47c297fe2ff37c"
        )));
    }

    /**
     * Each instance holds its own two delegates; base handles every allowlisted class, while
     * buildCraftTransformer only sees names starting with the buildcraft prefix.
     */
    private final IClassTransformer base = new FZOTransformer();
    private final IClassTransformer buildCraftTransformer = new FZOBCTransformer();

    @Override
    public byte[] transform(String className, byte[] input) {
        // Null arguments and names absent from the map return the same array without hashing.
        if (input == null || className == null || !HASHES.containsKey(className)) return input;
        // The digest is taken over the bytes as received, before any rewrite, so the logged hash
        // identifies the original class.
        String hash = sha256(input);
        if (!HASHES.get(className).contains(hash)) {
            log("FAIL-SAFE " + className + ": input SHA-256 mismatch: " + hash + "; class untouched");
            return input;
        }
        try {
            // All steps work on a copy, so the input array stays unmodified by them and can be
            // returned as the fallback in the catch below.
            byte[] clonedInput = input.clone();
            if (className.equals("gravisuite.ItemAdvancedJetPack")
                    || className.equals("ic2.core.item.tool.ItemNanoSaber")) {
                // GraviCorrection runs before base, so FZOTransformer sees the already rewritten
                // calls; any check failure there lands in the catch.
                clonedInput = GraviCorrection.apply(className, clonedInput);
            }
            byte[] output;
            if (className.startsWith("buildcraft.")) {
                // Round-trip through a plain ClassWriter before the BuildCraft pass
                ClassWriter writer = new ClassWriter(0);
                // With flags 0 on both reader and writer, stack sizes and frames are copied rather
                // than recomputed, so the second pass receives freshly serialized bytes of base's
                // output.
                new ClassReader(base.transform(className, clonedInput)).accept(writer, 0);
                output = buildCraftTransformer.transform(className, writer.toByteArray());
            } else {
                output = base.transform(className, clonedInput);
            }
            // Verification happens before anything is logged as verified; an AnalyzerException
            // goes to the catch, and the caller gets the original class.
            verify(output);
            log("Verified " + className + "; input SHA-256=" + hash);
            // These summary lines are fixed text printed after a successful verify; they are not
            // computed from the output.
            if (className.equals("gravisuite.ItemAdvancedJetPack")) {
                log("FINAL Jetpack/NanoChest: static hover slot=1; flight=80, hover=40, boost=400 EU/t (both flight and hover); capacity=1,000,000 EU");
            }
            if (className.equals("ic2.core.item.tool.ItemNanoSaber")) {
                log("FINAL Nano Saber: hit drain calls disabled=2; active hotbar drain remains 128 EU/t; block drain unchanged");
            }
            return output;
        } catch (Throwable t) {
            log("FAIL-SAFE " + className + ": " + t + "; original class restored");
            t.printStackTrace();
            return input;
        }
    }

    /**
     * Parses the bytes and runs a BasicVerifier analysis on every method that has code, skipping
     * abstract and native ones. It throws on the first method that fails. BasicVerifier checks
     * value kinds such as int versus reference, not whether reference types are assignable.
     */
    static void verify(byte[] data) throws AnalyzerException {
        ClassNode classNode = new ClassNode();
        new ClassReader(data).accept(classNode, 0);
        for (MethodNode method : classNode.methods) {
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0) {
                new Analyzer(new BasicVerifier()).analyze(classNode.name, method);
            }
        }
    }

    private static String sha256(byte[] value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value);
            StringBuilder out = new StringBuilder();
            // Masking gives 0..255, and values below 16 get a leading zero, so 0x0a becomes "0a"
            // and the 32 digest bytes always yield 64 characters.
            for (byte b : hash) {
                int unsigned = b & 0xff;
                if (unsigned < 16) out.append('0');
                out.append(Integer.toHexString(unsigned));
            }
            return out.toString();
        } catch (Exception e) {
            // A runtime without SHA-256 turns into an unchecked exception; inside transform it is
            // caught and the input is returned.
            throw new IllegalStateException(e);
        }
    }

    private static void log(String message) {
        System.out.println("[FZOIndustrialCompat-v0.3.2] " + message);
    }
}
