/*
 * Rebalances several ic2, gravisuite and advsolar classes as they load, by rewriting numeric
 * constants and single instructions in their raw bytes. Each target works on a clone of the input
 * and requires each patch helper to report exactly one changed site. Any mismatch or exception is
 * logged and rethrown as a RuntimeException, so loading fails instead of going ahead with an
 * unexpected class. Other class names are returned unchanged.
 */
package fzo.compat;

import cpw.mods.fml.relauncher.IClassTransformer;

public class FZOTransformer implements IClassTransformer {
    private static void log(String s) {
        System.out.println("[FZOIndustrialCompat] " + s);
    }

    /**
     * A thrown mismatch reaches the catch in transform, which logs and rethrows it.
     */
    private static void require(String name, int count, int expected) {
        if (count != expected) {
            throw new RuntimeException("FZO patch mismatch for " + name + ": expected " + expected + ", got " + count);
        }
    }

    @Override
    public byte[] transform(String name, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            if ("ic2.core.block.machine.tileentity.TileEntityMatter".equals(name)) {
                // The helpers mutate in place and a later require may throw after an earlier patch
                // has succeeded, so patching a clone leaves the caller's array untouched.
                byte[] b = bytes.clone();

                // Mass Fabricator base balance: +50% over the original 1M EU/UU.
                require("MassFab base cost", ClassPatcher.replaceIntegerConstant(b, 1_000_000, 1_500_000), 1);
                require("MassFab buffer", ClassPatcher.replaceIntegerConstant(b, 1_100_000, 1_600_000), 1);
                // The divisor follows the cost: 10,000 is 1,000,000 / 100, and 15,000 is 1,500,000
                // / 100.
                require("MassFab GUI percent divisor", ClassPatcher.replaceSipushConstant(b, 10_000, 15_000), 1);
                log("Mass Fabricator: 1,500,000 EU/UU; Scrap multiplier remains x6 => 250,000 EU effective");
                return b;
            }

            if ("gravisuite.ItemUltimateLappack".equals(name)) {
                byte[] b = bytes.clone();
                require("Ultimate Lappack capacity", ClassPatcher.replaceIntegerConstant(b, 10_000_000, 8_000_000), 1);
                log("Ultimate Lappack: 8,000,000 EU");
                return b;
            }

            if ("gravisuite.ItemVajra".equals(name)) {
                byte[] b = bytes.clone();
                // 3333 is above 127, so it is pushed with sipush, and 7500 still fits a short, so
                // that operand is rewritten in place.
                require("Vajra energyPerOperation", ClassPatcher.patchFieldAssignedInt(b,
                        "gravisuite/ItemVajra", "energyPerOperation", 3333, 7500, false), 1);
                log("Vajra: 7,500 EU/block (this GraviSuite build has no separate Silk mode)");
                return b;
            }

            if ("gravisuite.ItemGraviChestPlate".equals(name)) {
                byte[] b = bytes.clone();
                // isStatic true matches putstatic stores; 416 and 768 both fit the sipush form,
                // and 3 to 1 stays within the iconst range.
                require("GraviChest base flight", ClassPatcher.patchFieldAssignedInt(b,
                        "gravisuite/ItemGraviChestPlate", "dischargeOnTick", 416, 768, true), 1);
                require("GraviChest boost multiplier", ClassPatcher.patchFieldAssignedInt(b,
                        "gravisuite/ItemGraviChestPlate", "boostMultiplier", 3, 1, true), 1);
                log("GraviChest: 768 EU/t base; boost path totals about 2,304 EU/t");
                return b;
            }

            if ("gravisuite.ItemAdvancedJetPack".equals(name)) {
                byte[] b = bytes.clone();
                // 12 is above 5, so it is pushed with bipush and 80 still fits a byte; 5 to 4
                // turns iconst_5 into iconst_4.
                require("Advanced Jetpack energyPerTick", ClassPatcher.patchFieldAssignedInt(b,
                        "gravisuite/ItemAdvancedJetPack", "energyPerTick", 12, 80, true), 1);
                require("Advanced Jetpack boostMultiplier", ClassPatcher.patchFieldAssignedInt(b,
                        "gravisuite/ItemAdvancedJetPack", "boostMultiplier", 5, 4, true), 1);
                log("Base Jetpack fields: 80 EU/t; extra boost multiplier=4; unified correction sets hover=40 and total boost=400");
                return b;
            }

            if ("ic2.core.item.tool.ItemNanoSaber".equals(name)) {
                byte[] b = bytes.clone();
                // 0x10 is the bipush opcode.
                require("Nano Saber active hotbar drain interval", MethodPatcher.patchMethodBytesAt(b,
                        "a", "(Lur;Lyc;Llq;IZ)V", 4, new int[]{0x10}, new int[]{4}), 1);
                log("Base Nano Saber: active hotbar drain 128 EU/t; unified correction handles hit drain");
                return b;
            }

            if ("advsolar.ItemAdvSolarHelmet".equals(name)) {
                byte[] b = bytes.clone();
                // iconst_0; istore 6 becomes goto +94, skipping the inventory-charging code.
                require("Advanced Solar Helmet inventory-charge cutoff", MethodPatcher.patchMethodBytesAt(b,
                        "onArmorTickUpdate", 119, new int[]{0x03, 0x36, 0x06}, new int[]{0xA7, 0x00, 0x5E}), 1);
                log("Advanced Solar Helmet: solar power charges worn armor only (inventory charging disabled)");
                return b;
            }

            if ("advsolar.ItemHSolarHelmet".equals(name)) {
                byte[] b = bytes.clone();
                // This is the same three-byte replacement as the advanced helmet at a different
                // position, with the matched store going to local 7 (0x36 0x07) instead of 6.
                require("Hybrid/Ultimate Solar Helmet inventory-charge cutoff", MethodPatcher.patchMethodBytesAt(b,
                        "onArmorTickUpdate", 164, new int[]{0x03, 0x36, 0x07}, new int[]{0xA7, 0x00, 0x5E}), 1);
                log("Hybrid/Ultimate Solar Helmet: solar power charges worn armor only (inventory charging disabled)");
                return b;
            }
        } catch (Throwable t) {
            // A failure here, including a require mismatch, stops the class from loading rather
            // than letting a partly patched clone go through.
            log("FATAL while patching " + name + ": " + t);
            throw new RuntimeException(t);
        }
        return bytes;
    }
}
