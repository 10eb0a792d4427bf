// Stand-in for the host: fired with the devices the host has found.
package cattura.agents.configuration.model.vos.events.internal;

import java.util.List;

public class DevicesDetectedEvent<T> {
    private final List<T> _devices;

    public DevicesDetectedEvent(List<T> devices) {
        _devices = devices;
    }

    public List<T> getDevices() {
        return _devices;
    }
}
