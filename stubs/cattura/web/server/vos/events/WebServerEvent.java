// Stand-in for the host: fired with the host's web server so plug-ins can add handlers to it.
package cattura.web.server.vos.events;

import org.webbitserver.WebServer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class WebServerEvent {
    private final WebServer _webServer;
}
