// Stand-in for the host's plug-in loader: a plug-in's folder and the resources in it.
package cattura.plugins.loader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

public class PluginInfo {
    private final File _folder;

    public PluginInfo(File folder) {
        _folder = folder;
    }

    /** The file at path under the plug-in's folder. */
    public Resource getResource(String... path) {
        return new Resource(new File(_folder, String.join(File.separator, path)).getPath());
    }

    public static class Resource extends File {
        public Resource(String path) {
            super(path);
        }

        /** Reads the resource as UTF-8 text. */
        public Read read() {
            try {
                return new Read(Files.readString(toPath(), StandardCharsets.UTF_8));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }

        @Getter
        @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
        public static class Read {
            private final String _val;
        }
    }
}
