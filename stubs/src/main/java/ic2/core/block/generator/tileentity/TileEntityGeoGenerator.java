// Stand-in for IC2's geothermal generator: lava fills its fuel tank.
package ic2.core.block.generator.tileentity;

public class TileEntityGeoGenerator extends TileEntityBaseGenerator {
    public int maxLava = 24000;

    public TileEntityGeoGenerator() {
        production = 20;
        maxStorage = 30000;
    }

    /** Takes in pumped lava; returns the units that did not fit. */
    public int distributeLava(int amount) {
        int used = Math.max(0, Math.min(amount, maxLava - fuel));
        fuel += used * 2;
        return amount - used;
    }
}
