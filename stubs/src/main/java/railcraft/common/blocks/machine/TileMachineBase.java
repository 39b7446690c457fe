// Stand-in for Railcraft's machine tile: remembers who placed it.
package railcraft.common.blocks.machine;

import net.minecraft.src.TileEntity;
import net.minecraft.src.md;
import net.minecraft.src.qx;

public class TileMachineBase extends TileEntity {
    protected String owner = "[Railcraft]";

    public void onBlockPlacedBy(md entity) {
        if (entity instanceof qx) owner = ((qx) entity).username;
    }

    public String getOwner() {
        return owner;
    }
}
