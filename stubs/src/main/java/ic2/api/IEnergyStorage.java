// Stand-in for IC2's energy storage interface.
package ic2.api;

/**
 * Declares only the stored amount, where IC2's interface also reports capacity and output.
 */
public interface IEnergyStorage {
    int getStored();

    void setStored(int energy);
}
