// Stand-in for Forge's liquid stack: a liquid's id and amount.
package net.minecraftforge.liquids;

public class LiquidStack {
    public int itemID;
    public int amount;

    /**
     * Takes no item damage, unlike Forge's LiquidStack.
     */
    public LiquidStack(int itemID, int amount) {
        this.itemID = itemID;
        this.amount = amount;
    }
}
