// Stand-in for IC2's MFSU: the largest energy storage block.
package ic2.core.block.wiring;

public class TileEntityElectricMFSU extends TileEntityElectricBlock {
}
