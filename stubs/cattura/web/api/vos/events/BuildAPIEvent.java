// Stand-in for the host: fired with the host's API builder so plug-ins can add their methods.
package cattura.web.api.vos.events;

import cattura.web.api.vos.APIBuilder;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class BuildAPIEvent {
    private final APIBuilder _builder;
}
