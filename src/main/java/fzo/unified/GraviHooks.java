package fzo.unified;

/** Runtime hooks called from the rewritten jetpack and Nano Saber classes. */
public final class GraviHooks {
    /**
     * Each flag makes its log line print once per mode rather than on every call.
     */
    private static boolean flight;
    private static boolean hover;
    private static boolean boostFlight;
    private static boolean boostHover;

    private GraviHooks() {}

    /** Original call debits 80 base and 320 extra when boosted; hovering adjusts both. */
    public static int adjustJetpackCost(int amount, boolean hovering) {
        // Any amount other than 80 or 320 passes through unchanged.
        if (amount == 80) {
            if (hovering && !hover) { hover = true; log("hover base: 80 -> 40 EU"); }
            if (!hovering && !flight) { flight = true; log("flight base: 80 -> 80 EU"); }
            return hovering ? 40 : 80; // flight intentionally remains 80 EU/t
        }
        if (amount == 320) {
            // Hover raises the boost extra by 40, so that with its halved base it matches flight's
            // boosted total.
            if (hovering && !boostHover) { boostHover = true; log("hover boost extra: 320 -> 360 EU; plus 40 base = 400 EU"); }
            if (!hovering && !boostFlight) { boostFlight = true; log("flight boost extra: 320 -> 320 EU; plus 80 base = 400 EU"); }
            return hovering ? 360 : 320; // both boosted modes total 400 EU/t
        }
        return amount;
    }

    /** The item's internal a-path uses this drain; discard only that call. */
    public static void ignoreNanoSaberHitDrain(Object stack, int amount, Object player) {
        // Intentionally empty: remove the hit-drain debit, not the entire item action.
    }

    private static void log(String message) {
        System.out.println("[FZOIndustrialCompat-v0.3.2] RUNTIME Jetpack " + message);
    }
}
