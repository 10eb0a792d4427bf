package cattura.web.live_preview.helpers;

import cattura.utils.concurrent.vos.Runner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * Watches for file system changes within the watched directory
 */
public class FileSystemWatcher implements Runner.Listener {

    /** WatchService used to receive file system events */
    private final WatchService _fileSystemWatcher;

    /** File referencing the directory being watched */
    private final File _directory;

    /**
     * Callbacks for handling file system events. Every registered callback is notified of each file system event.
     */
    private final CopyOnWriteArraySet<Consumer<WatchEvent<Path>>> _callbacks;

    /**
     * Constructs an instance
     * @param directory File reference to the directory to watch
     */
    @SuppressWarnings("unchecked")
    public FileSystemWatcher(File directory) throws IOException {
        _fileSystemWatcher = FileSystems.getDefault().newWatchService();
        _directory = directory;
        try {
            _directory.toPath().register(
                    _fileSystemWatcher,
                    StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY
            );
        } catch (IOException exception) {
            _fileSystemWatcher.close();
            throw exception;
        }
        _callbacks = new CopyOnWriteArraySet<>();
    }

    /**
     * Adds a handler by which file system events may be handled.
     * @param callback Consumer to be notified of file system events
     * @return Callback that was provided, to allow invoking code to deregister it more easily
     */
    public Consumer<WatchEvent<Path>> addCallback(Consumer<WatchEvent<Path>> callback) {
        this._callbacks.add(callback);
        return callback;
    }

    /**
     * Removes the specified callback from the callback queue, preventing further processing of file system events
     * @param callback Callback to be removed; if present, subsequent file system events will not be passed to this
     *                 callback for evaluation.
     */
    public void removeCallback(Consumer<WatchEvent<Path>> callback) {
        this._callbacks.remove(callback);
    }

    /**
     * Returns a ListenableFuture to a specified file. If the file is already present, the future will be immediately
     * completed. Otherwise, the file will be returned to the future, via a Callback listening for the
     * {@link StandardWatchEventKinds#ENTRY_CREATE} WatchEvent.
     *
     * @param fileName File to be found; must include extension
     * @return Future to the file being searched for
     */
    public ListenableFuture<File> getFutureFile(String fileName) {
        File targetFile = new File(this._directory, fileName);
        // A file already present is returned at once; one created between this check and the
        // callback registration below is found by the second check after it.
        if (targetFile.exists()) return Futures.immediateFuture(targetFile);

        SettableFuture<File> future = SettableFuture.create();
        // The callback matches on file name only, so a created file in any subdirectory path or
        // with the same name resolves the future; the event context is relative to the watched
        // directory.
        Consumer<WatchEvent<Path>> callback = Callbacks.onFileCreated((File file) -> {
            if (file.getName().equals(targetFile.getName()))
                future.set(targetFile);
        });
        addCallback(callback);
        // Completing or cancelling the future removes the callback on the completing thread, so a
        // satisfied lookup stops receiving events.
        future.addListener(() -> {
            removeCallback(callback);
        }, MoreExecutors.directExecutor());
        if (targetFile.exists()) future.set(targetFile);

        return future;
    }

    /* Runner.Listener interface methods */

    @Override
    public void onStart() {}

    /**
     * {@inheritDoc}
     *
     * This implementation processes a single batch of {@link WatchEvent WatchEvents}, sending them to registered
     * callbacks.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onCycle() {
        try {
            // Blocks until at least one key is signalled; the runner cycle therefore waits here
            // rather than spinning.
            WatchKey key = this._fileSystemWatcher.take();
            key.pollEvents().forEach(fsEvent -> {
                _callbacks.forEach(callback -> {
                    // The cast holds because only ENTRY_CREATE, ENTRY_DELETE and ENTRY_MODIFY were
                    // registered, whose context is a Path; an OVERFLOW event would still reach
                    // callbacks with a non-Path context.
                    callback.accept((WatchEvent<Path>) fsEvent);
                });
            });
            // Without reset the key stops queuing events and the directory would go silent after
            // the first batch.
            key.reset();
        } catch (InterruptedException exception) {
            // Interruption is rethrown unchecked so the runner sees the cycle fail instead of
            // looping.
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void onHalt() {}

    @Override
    public void onResume() {}

    @Override
    public void onShutdown() {
        try {
            // Closing the service makes a pending take() in onCycle fail with
            // ClosedWatchServiceException.
            this._fileSystemWatcher.close();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public static class Callbacks {

        /**
         * Generates a Callback to handle {@link StandardWatchEventKinds#ENTRY_CREATE WatchEvent.kind() == ENTRY_CREATE}
         * events, passing the created file to the encapsulated callback.
         *
         * @param callback Consumer notified with the created file
         * @return Callback that filters for file creation events
         */
        public static Consumer<WatchEvent<Path>> onFileCreated(Consumer<File> callback) {
            return event -> {
                // Delete and modify events are ignored, so the wrapped callback sees only newly
                // created entries.
                if (event.kind() != StandardWatchEventKinds.ENTRY_CREATE)
                    return;

                // The context is a relative path, so the File carries only the name, not the
                // watched directory.
                callback.accept(event.context().toFile());
            };
        }
    }
}
