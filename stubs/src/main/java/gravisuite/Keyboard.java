// Stand-in for GraviSuite's key state: which of its keys are held (standing in for the keyboard).
package gravisuite;

import net.minecraft.src.qx;

public final class Keyboard {
    public static boolean modeKeyDown;
    public static boolean boostKeyDown;

    private Keyboard() {
    }

    public static boolean isModeKeyDown(qx player) {
        return modeKeyDown;
    }

    public static boolean isBoostKeyDown(qx player) {
        return boostKeyDown;
    }
}
