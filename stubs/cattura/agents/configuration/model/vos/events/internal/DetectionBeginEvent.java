// Stand-in for the host: fired before the host looks for devices again, unless vetoed.
package cattura.agents.configuration.model.vos.events.internal;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class DetectionBeginEvent {
    private final boolean _vetoed;
}
