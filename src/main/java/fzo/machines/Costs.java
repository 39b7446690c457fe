package fzo.machines;

public final class Costs {
    private Costs() {
    }

    /**
     * Energy charged per tick: 32 while the machine can operate, otherwise 1.
     */
    public static int tick(boolean fastPath) {
        return fastPath ? 32 : 1;
    }
}
