// Stand-in for FML's base class of code-only mod containers.
package cpw.mods.fml.common;

import com.google.common.eventbus.EventBus;

public class DummyModContainer {
    private final ModMetadata metadata;

    public DummyModContainer(ModMetadata metadata) {
        this.metadata = metadata;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** Returns whether the container joined the bus; a container that did not gets no events. */
    public boolean registerBus(EventBus bus, LoadController controller) {
        return false;
    }
}
