package fzo.camerafix;

import org.lwjgl.input.Mouse;

public final class Hooks {
    // Number of mouse reads to discard after the cursor is grabbed
    private static int settlingSamples;

    private Hooks() {
    }

    public static void grabbed() {
        settlingSamples = 2;
    }

    public static int deltaX() {
        // Read even when discarded, so movement gathered around the grab is consumed rather than
        // returned on a later read.
        int dx = Mouse.getDX();
        return settlingSamples > 0 ? 0 : dx;
    }

    // Called after deltaX, so the countdown is advanced here
    public static int deltaY() {
        int dy = Mouse.getDY();
        if (settlingSamples > 0) {
            settlingSamples--;
            return 0;
        }
        return dy;
    }
}
