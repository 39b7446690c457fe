/*
 * Checks MachinePatch on its target class. It tests the energy cost of each call to g, and refusal
 * when the tick method has another name or the class is already patched. After a refusal,
 * Transformer must return the input array unchanged.
 */
package fzo.machines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import fzo.Host;
import fzo.unified.Transformer;

import org.junit.Test;

public class MachinePatchTest {
    private static final String MACHINE = MachinePatch.TARGET;

    @Test
    public void operatingCosts32IdleSpinCosts1AndTooLittleEnergyStopsProgress() throws Exception {
        Object machine = new Host().make(MACHINE);
        Host.set(machine, "energy", 100);
        Host.set(machine, "hasInput", true);
        Host.call(machine, "g");
        // With input, one g costs 32: 100 becomes 68, and progress rises above 0.
        assertEquals(68, Host.get(machine, "energy"));
        short progress = (Short) Host.get(machine, "progress");
        assertEquals(true, progress > 0);
        Host.set(machine, "hasInput", false);
        Host.call(machine, "g");
        // Without input it spins idle for 1, taking 68 to 67.
        assertEquals(67, Host.get(machine, "energy"));
        Host.set(machine, "hasInput", true);
        Host.set(machine, "energy", 31);
        Host.call(machine, "g");
        assertEquals(31, Host.get(machine, "energy"));
        // 31 is below the 32 a working step needs, so neither energy nor progress moves.
        assertEquals(progress, Host.get(machine, "progress"));
    }

    @Test
    public void otherLayoutIsRefusedAndTheHostGetsTheOriginalBytes() throws Exception {
        byte[] other = new Host().renamed(MACHINE, "g", "h");
        // After a refusal, Transformer hands back the very same array, so the class loads
        // unpatched.
        assertSame(other, new Transformer().transform(MACHINE, other));
        try {
            MachinePatch.apply(MACHINE, other);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("missing instance tick", expected.getMessage());
        }
    }

    @Test
    public void secondPassOverPatchedMachineIsRefused() throws Exception {
        byte[] patched = MachinePatch.apply(MACHINE, new Host().bytes(MACHINE));
        try {
            // Feeding in output that is already patched must throw, so the changes can never be
            // applied twice.
            MachinePatch.apply(MACHINE, patched);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("already patched", expected.getMessage());
        }
    }
}
