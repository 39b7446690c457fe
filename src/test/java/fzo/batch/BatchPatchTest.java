/*
 * Checks the bytecode changes BatchPatch makes to its engine and motor classes. Each test loads
 * the class through Host, sets fields directly, calls one method and reads the result back; a
 * renamed method must make apply refuse the class.
 */
package fzo.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fzo.Host;

import org.junit.Test;

public class BatchPatchTest {
    @Test
    public void tinEngineOutputAndGenerationCappedAt8() throws Exception {
        Host host = new Host();
        // One value above the cap and one below it: mjPerCycle 10 expects min(10, 8) = 8, and 5
        // stays 5.
        for (int mj : new int[] {10, 5}) {
            Object engine = host.make(BatchPatch.TIN);
            Host.set(Host.get(engine, "euConfig"), "mjPerCycle", mj);
            Host.set(engine, "storedEU", 100);
            Host.call(engine, "burn");
            assertEquals(Math.min(mj, 8), Host.get(engine, "currentOutput"));
            assertEquals(Math.min(mj, 8), Host.get(engine, "energy"));
        }
    }

    @Test
    public void blueEngineDrawsAtMost6() throws Exception {
        Object engine = new Host().make(BatchPatch.BLUE);
        Host.set(Host.get(engine, "cond"), "charge", 1000.0);
        Host.call(engine, "g");
        assertEquals(6.0, Host.get(engine, "energy"));
        // One g call moves exactly 6 from a charge of 1000 into energy, leaving 994.
        assertEquals(994.0, Host.get(Host.get(engine, "cond"), "charge"));
    }

    @Test
    public void motorDebits50PerLinkAndSolvesUpTo129FramesWithLinkSizeSetBeforeAddMoved() throws Exception {
        Object motor = new Host().make(BatchPatch.MOTOR);
        Host.set(motor, "attachedFrames", 129);
        Host.call(motor, "pickFrame");
        // LinkSize on the motor and the solver's linkSizeAtMove must both be 129, so LinkSize is
        // set before the move is recorded.
        assertEquals(129, Host.get(motor, "LinkSize"));
        assertEquals(129, Host.get(Host.get(motor, "lastSolver"), "linkSizeAtMove"));
        Host.set(Host.get(motor, "cond"), "charge", 10000.0);
        Host.call(motor, "g");
        // 50 per link times 129 links is 6450, so 3550 of the 10000 remains.
        assertEquals(10000.0 - 50 * 129, Host.get(Host.get(motor, "cond"), "charge"));
        Host.set(motor, "attachedFrames", 130);
        Host.call(motor, "pickFrame");
        // At 130 frames the solver records -1 at move, which marks 129 as the most it will solve.
        assertEquals(-1, Host.get(Host.get(motor, "lastSolver"), "linkSizeAtMove"));
    }

    @Test
    public void remoteThermoConsumes4() throws Exception {
        Object thermo = new Host().make(BatchPatch.REMOTE);
        Host.set(thermo, "energy", 10);
        Host.call(thermo, "g");
        assertEquals(6, Host.get(thermo, "energy"));
        assertEquals(4, Host.call(thermo, "getConsumption"));
    }

    @Test
    public void otherLayoutIsRefused() throws Exception {
        try {
            // Renaming burn to a leaves nothing that BatchPatch can match, so apply must throw
            // instead of returning bytes.
            BatchPatch.apply(BatchPatch.TIN, new Host().renamed(BatchPatch.TIN, "burn", "a"));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("missing instance method burn", expected.getMessage());
        }
    }
}
