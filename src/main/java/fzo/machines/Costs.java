package fzo.machines;

public final class Costs {
    private Costs() {
    }

    /**
     * Energy charged per tick: 32 while the machine can operate, otherwise 1.
     */
    public static int tick(boolean canOperate) {
        return canOperate ? 32 : 1;
    }
}
