// Stand-in for the host: the contract of a plug-in that the host loads and injects.
package cattura.agents.configuration.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Plugin {

    interface Inject {
        /** The plug-in's PluginInfo. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Info {}
        /** The host's PureMVC facade. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Facade {}
        /** The plug-in's settings. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface SystemSettings {}
        /** The logger the host gives the plug-in. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Logger {}
    }

    interface On {
        /** Called once the fields are injected. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface Load {}
    }
}
