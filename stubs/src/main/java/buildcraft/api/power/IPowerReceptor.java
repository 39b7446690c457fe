// Stand-in for BuildCraft's power receiver interface.
package buildcraft.api.power;

public interface IPowerReceptor {
    void setPowerProvider(IPowerProvider provider);

    IPowerProvider getPowerProvider();

    void doWork();

    int powerRequest();
}
