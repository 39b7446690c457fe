/*
 * Applies the legacy patches to every class it is given. The four buildcraft.factory classes
 * listed go to FZOBCTransformer's non-public patch with a kind, and every other class passes
 * through GraviCorrection.apply and then FZOTransformer. Tests load it with new
 * Host("fzo.unified.BehindPin"), and any exception comes back wrapped in an IllegalStateException.
 */
package fzo.unified;

import cpw.mods.fml.relauncher.IClassTransformer;

import fzo.bc3.FZOBCTransformer;
import fzo.compat.FZOTransformer;

import java.lang.reflect.Method;

/** The legacy patches as LegacyTransformer applies them once a class has passed its pin. */
public final class BehindPin implements IClassTransformer {
    private static final String[] BUILDCRAFT = {"buildcraft.factory.TileQuarry", "buildcraft.factory.TilePump",
            "buildcraft.factory.TileRefinery", "buildcraft.factory.TileMiningWell"};

    public byte[] transform(String name, byte[] bytes) {
        try {
            // kind is the 1-based position in BUILDCRAFT, so TileQuarry gets 1 and TileMiningWell
            // gets 4, and the array order decides which patch each class receives.
            for (int kind = 1; kind <= BUILDCRAFT.length; kind++) {
                if (name.equals(BUILDCRAFT[kind - 1])) return buildCraft(name, bytes, kind);
            }
            return new FZOTransformer().transform(name, GraviCorrection.apply(name, bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] buildCraft(String name, byte[] bytes, int kind) throws Exception {
        // patch is not public, so it is reached by reflection, and the null target works because
        // it is static.
        Method patch = FZOBCTransformer.class.getDeclaredMethod("patch", String.class, byte[].class, int.class);
        patch.setAccessible(true);
        return (byte[]) patch.invoke(null, name, bytes, kind);
    }
}
