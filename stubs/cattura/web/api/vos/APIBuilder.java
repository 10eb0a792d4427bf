// Stand-in for the host's API server: serves the @API.Method methods of plug-ins' objects as JSON.
package cattura.web.api.vos;

import cattura.web.api.exceptions.NotFoundException;
import cattura.web.api.vos.annotations.API;
import cattura.web.server.vos.RequestResponseHelper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class APIBuilder implements HttpHandler {
    private final ObjectMapper _mapper = new ObjectMapper();
    private final List<Route> _routes = new CopyOnWriteArrayList<>();

    public Group group(String name, String title, String description, int version) {
        return new Group(version);
    }

    @Override
    public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) {
        String path = new RequestResponseHelper(request, response).uri();
        for (Route route : _routes) {
            Matcher matcher = route._path.matcher(path);
            if (route._verb.equalsIgnoreCase(request.method()) && matcher.matches()) {
                Object[] arguments = new Object[matcher.groupCount()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = URLDecoder.decode(matcher.group(i + 1), StandardCharsets.UTF_8);
                }
                answer(response, route, arguments);
                return;
            }
        }
        control.nextHandler();
    }

    private void answer(HttpResponse response, Route route, Object[] arguments) {
        try {
            String json = _mapper.writeValueAsString(route._method.invoke(route._target, arguments));
            response.status(200).header("Content-Type", "application/json").content(json).end();
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            response.status(cause instanceof NotFoundException ? 404 : 500)
                .header("Content-Type", "text/plain; charset=utf-8")
                .content(cause instanceof NotFoundException ? cause.getMessage() : cause.toString())
                .end();
        } catch (Exception exception) {
            response.status(500).content(exception.toString()).end();
        }
    }

    /** The methods of one API, under one version. */
    public class Group {
        private final int _version;

        Group(int version) {
            _version = version;
        }

        /** Serves each @API.Method of target; each {name} of its endpoint is a String argument, in order. */
        public Group addMethodsFrom(Object target) {
            for (Method method : target.getClass().getMethods()) {
                API.Method api = method.getAnnotation(API.Method.class);
                if (api != null) {
                    int version = (api.version() == 0) ? _version : api.version();
                    String path = Arrays.stream(("api/v" + version + "/" + api.endpoint()).split("/"))
                        .map(part -> part.matches("\\{.+}") ? "([^/]+)" : Pattern.quote(part))
                        .collect(Collectors.joining("/", "/", ""));
                    _routes.add(new Route(api.verb(), Pattern.compile(path), method, target));
                }
            }
            return this;
        }
    }

    @RequiredArgsConstructor
    private static class Route {
        private final String _verb;
        private final Pattern _path;
        private final Method _method;
        private final Object _target;
    }
}
