/*
 * Tests the drill item built from RemainingPatch.DRILL through a Host: switching modes with the
 * mode key and a debounce, the speed cap and tooltip in precise mode, and area mode breaking the
 * 3x3 plane around a mined block at a cost per block. Each test first calls setUpWorld, which
 * fills the shared world, drill, stack and player fields that mode and breakCentre then use. The
 * last test edits the drill's class bytes with ASM and checks that DrillPatch refuses the result.
 */
package fzo.remaining;

import static fzo.Host.call;
import static fzo.Host.charge;
import static fzo.Host.get;
import static fzo.Host.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import fzo.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class DrillTest {
    private static final String DRILL = RemainingPatch.DRILL;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Host host;
    private Object world, drill, stack, player;

    public DrillTest() throws Exception {
        host = new Host();
    }

    /**
     * Builds one flat chunk in a fresh temporary folder, a drill, a stack given the requested
     * charge, and a player whose fields p and held point at that world and stack; mode and
     * breakCentre need this to have run.
     */
    private void setUpWorld(int charge) throws Exception {
        world = host.make("yc", folder.newFolder(), 1L, 0);
        call(host.type("net.minecraft.server.MinecraftServer"), "flatChunk", world, 0, 0);
        drill = host.make(DRILL, 5000);
        stack = host.make("ur", 5000, 1, 0);
        call(host.type("ic2.core.item.ElectricItem"), "charge", stack, charge, 0, true, false);
        player = host.make("iq");
        set(player, "p", world);
        set(player, "held", stack);
    }

    private void mode(int mode) throws Exception {
        call(host.type("fzo.remaining.DrillModes"), "setMode", stack, mode);
    }

    private Object block(int id) throws Exception {
        return ((Object[]) get(host.type("amq"), "p"))[id];
    }

    /** Breaks the stone at 8, 40, 8 facing along z, and returns the plane around it as ids. */
    private List<Integer> breakCentre() throws Exception {
        call(get(player, "c"), "b", 8, 40, 8);
        List<Integer> plane = new ArrayList<Integer>();
        // Rows go from y 41 down to 39 and from x 7 to 9 within a row, so index 4 is the mined
        // block and index 9 is the block behind it at z 9.
        for (int y = 41; y >= 39; y--) for (int x = 7; x <= 9; x++) plane.add((Integer) call(world, "a", x, y, 8));
        plane.add((Integer) call(world, "a", 8, 40, 9));
        return plane;
    }

    @Test
    public void modeKeyAndRightClickCycleTheModesWithADebounce() throws Exception {
        setUpWorld(0);
        Class<?> keyboard = host.type("gravisuite.Keyboard");
        set(keyboard, "modeKeyDown", true);
        // With the key held, each pass makes two uses: only the first switches the mode, because
        // the second falls inside the debounce, and the 310 ms sleep lets the next pass count.
        // Three passes step the mode 0 to 1, 2 and back to 0, which gives three chat lines.
        for (int i = 0; i < 3; i++) {
            call(drill, "a", stack, world, player);
            call(drill, "a", stack, world, player);
            Thread.sleep(310);
        }
        set(keyboard, "modeKeyDown", false);
        // A use with the key released adds no chat line, so the list still holds exactly three.
        call(drill, "a", stack, world, player);
        assertEquals(Arrays.asList("Режим бура: Точный", "Режим бура: 3x3", "Режим бура: Обычный"), get(player, "chat"));
    }

    @Test
    public void preciseModeCapsSpeedAt8AndTheTooltipShowsTheMode() throws Exception {
        setUpWorld(1000);
        mode(1);
        assertEquals(8.0F, call(drill, "a", stack, block(1)));
        set(drill, "efficiency", 5.0F);
        // An efficiency of 5 is under the cap of 8, so it comes back unchanged.
        assertEquals(5.0F, call(drill, "getStrVsBlock", stack, block(1), 0));
        List<String> lines = new ArrayList<String>();
        call(drill, "a", stack, player, lines, false);
        assertEquals("Режим: Точный", lines.get(0));
    }

    @Test
    public void areaModeBreaksTheHarvestableNeighboursInThePlaneAt160Each() throws Exception {
        setUpWorld(10000);
        mode(2);
        // Block 7,41 gets id 7 and survives, 9,41 gets id 0, and 9,39 holds a tile entity and
        // survives. The blocks broken are 8,41, all of row 40, 7,39 and 8,39, which makes six, so
        // 10000 - 960 = 9040 charge is left.
        call(world, "c", 7, 41, 8, 7, 0);
        call(world, "c", 9, 41, 8, 0, 0);
        call(world, "a", 9, 39, 8, host.make("TileEntity"));
        assertEquals(Arrays.asList(7, 0, 0, 0, 0, 0, 0, 0, 1, 1), breakCentre());
        assertEquals(10000 - 6 * 160, charge(stack));
    }

    @Test
    public void areaModeStopsOnceTheDrillCannotPay() throws Exception {
        setUpWorld(480);
        mode(2);
        // At 480 charge only three blocks are paid for (3 × 160): 7,40, the centre 8,40 and 8,39.
        // The rest stay and the charge ends at 0.
        assertEquals(Arrays.asList(1, 1, 1, 0, 0, 1, 0, 1, 1, 1), breakCentre());
        assertEquals(0, charge(stack));
    }

    @Test
    public void areaModeDoesNothingOnAClientInCreativeOrInAnotherMode() throws Exception {
        List<Integer> single = Arrays.asList(1, 1, 1, 1, 0, 1, 1, 1, 1, 1);
        for (int i = 0; i < 3; i++) {
            setUpWorld(10000);
            mode(i == 2 ? 0 : 2);
            if (i == 0) set(world, "I", true);
            if (i == 1) set(get(player, "c"), "creative", true);
            assertEquals(single, breakCentre());
            assertEquals(10000 - 160, charge(stack));
        }
    }

    @Test
    public void storedModeOutsideTheRangeReadsAsNormal() throws Exception {
        setUpWorld(1000);
        mode(0);
        // Writes 7 straight into the stack tag, bypassing setMode. It reads back as mode 0, and
        // the mining speed is the normal 16.
        call(get(stack, "d"), "a", "FZO-drill-mode", 7);
        assertEquals(0, call(host.type("fzo.remaining.DrillModes"), "mode", stack));
        assertEquals(16.0F, call(drill, "a", stack, block(1)));
    }

    @Test
    public void drillWithItsOwnRightClickIsRefused() throws Exception {
        ClassNode node = new ClassNode();
        new ClassReader(host.bytes(DRILL)).accept(node, 0);
        // Adds an abstract method with the right-click name and descriptor. It has no code, so
        // ClassWriter(0) needs no computed frames or maxs.
        node.methods.add(new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "a", "(Lur;Lyc;Lqx;)Lur;", null, null));
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        try {
            // apply must throw before fail runs, and the message is checked below.
            DrillPatch.apply(DRILL, writer.toByteArray());
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Unexpected existing drill right-click", expected.getMessage());
        }
    }
}
