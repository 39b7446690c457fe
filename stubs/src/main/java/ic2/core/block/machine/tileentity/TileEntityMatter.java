// Stand-in for IC2's mass fabricator: buffers energy and turns each full cost into one UU-matter.
package ic2.core.block.machine.tileentity;

public class TileEntityMatter {
    public int energy;
    public int maxEnergy = 1100000;
    public int uuMatter;

    public int receive(int amount) {
        int taken = Math.min(amount, maxEnergy - energy);
        energy += taken;
        return taken;
    }

    public void g() {
        if (energy >= 1000000) {
            energy -= 1000000;
            uuMatter++;
        }
    }

    /** The GUI's progress in percent. */
    public int getProgress() {
        return Math.min(100, energy / 10000);
    }
}
