// Stand-in for Railcraft's personal anchor: a world anchor that burns fuel.
package railcraft.common.blocks.machine.alpha;

public class TileAnchorPersonal extends TileAnchorWorld {
    @Override
    public int getRefuelTime() {
        return 12000;
    }
}
