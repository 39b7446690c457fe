// Stand-in for GraviSuite's ultimate lappack: an energy pack of fixed capacity.
package gravisuite;

import net.minecraft.src.ur;

public class ItemUltimateLappack {
    public int getMaxCharge(ur stack) {
        return 10000000;
    }
}
