// Stand-in for the host: fired with the devices the host has found.
package cattura.agents.configuration.model.vos.events.internal;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class DevicesDetectedEvent<T> {
    private final List<T> _devices;
}
