// Stand-in for the host's media engine: processor kinds and the annotations of event subscribers
// and services.
package com.cattura.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Processor {

    enum TYPE { CAPTURE, PROCESS, WRITE, INTEGRATION }

    /** The method receives every event that is an instance of type. */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface Subscribe {
        Class<?> type();
    }

    interface Factory {
        /** A method other plug-ins may call. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
        @interface Service {
            String description();

            @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
            @interface Parameter {
                String name();
            }
        }
    }
}
