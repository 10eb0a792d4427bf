// Stand-in for the host's API server: answered as 404 with its message.
package cattura.web.api.exceptions;

public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
