// Stand-in for the host's utilities: a file named by a root and a path under it.
package cattura.utils.io.wrappers;

import java.io.File;

public class FileWrapper extends File {
    public FileWrapper(File root, String path) {
        super(root, path);
    }
}
