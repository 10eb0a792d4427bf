// Stand-in for the host's utilities: string settings read as typed values.
package cattura.utils.settings;

import java.util.Map;
import java.util.Optional;

import com.google.common.collect.ImmutableMap;

public interface Settings {

    Settings EMPTY = new Default();

    /** The value, empty when unset. */
    Optional<String> getString(String name);

    default Optional<Long> getLong(String name) {
        return getString(name).map(String::trim).map(Long::valueOf);
    }

    default Optional<Boolean> getBoolean(String name) {
        return getString(name).map(String::trim).map(Boolean::valueOf);
    }

    /** Settings held in a map of strings. */
    class Default implements Settings {
        private final Map<String, String> _values;

        public Default() {
            this(ImmutableMap.of());
        }

        public Default(Map<String, String> values) {
            _values = ImmutableMap.copyOf(values);
        }

        @Override
        public Optional<String> getString(String name) {
            return Optional.ofNullable(_values.get(name));
        }
    }
}
