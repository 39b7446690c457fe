// Stand-in for BuildCraft's power framework: hands out working power providers.
package buildcraft.api.power;

public class PowerFramework {
    /**
     * Set from the start here; BuildCraft leaves this null until its core sets a framework.
     */
    public static PowerFramework currentFramework = new PowerFramework();

    public IPowerProvider createPowerProvider() {
        return new PowerProvider();
    }
}
