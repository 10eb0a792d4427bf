// Stand-in for the host: fired with the host's web server so plug-ins can add handlers to it.
package cattura.web.server.vos.events;

import org.webbitserver.WebServer;

public class WebServerEvent {
    private final WebServer _webServer;

    public WebServerEvent(WebServer webServer) {
        _webServer = webServer;
    }

    public WebServer getWebServer() {
        return _webServer;
    }
}
