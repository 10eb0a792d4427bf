// Stand-in for the host: fired with the host's API builder so plug-ins can add their methods.
package cattura.web.api.vos.events;

import cattura.web.api.vos.APIBuilder;

public class BuildAPIEvent {
    private final APIBuilder _builder;

    public BuildAPIEvent(APIBuilder builder) {
        _builder = builder;
    }

    public APIBuilder getBuilder() {
        return _builder;
    }
}
