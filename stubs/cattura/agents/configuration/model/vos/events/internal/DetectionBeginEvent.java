// Stand-in for the host: fired before the host looks for devices again, unless vetoed.
package cattura.agents.configuration.model.vos.events.internal;

public class DetectionBeginEvent {
    private final boolean _vetoed;

    public DetectionBeginEvent(boolean vetoed) {
        _vetoed = vetoed;
    }

    public boolean isVetoed() {
        return _vetoed;
    }
}
