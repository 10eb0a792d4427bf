// Stand-in for the host's API server: marks the methods of a REST API.
package cattura.web.api.vos.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface API {

    /** Serves the method at /api/v{version}/{endpoint}; version 0 means the group's. */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface Method {
        String verb();

        String endpoint();

        String description();

        int version() default 0;
    }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
    @interface Parameter {
        String type();
    }
}
