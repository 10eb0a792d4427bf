// Stand-in for the host's utilities: a thread that runs listeners in cycles.
package cattura.utils.concurrent.vos;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface Runner {

    void register(Listener listener);

    void requestStartup();

    interface Listener {
        void onStart();

        void onCycle();

        void onHalt();

        void onResume();

        void onShutdown();
    }

    /** One thread that starts its listeners, then cycles them until one fails. */
    class Atomic implements Runner {
        private static final Logger LOGGER = Logger.getLogger(Atomic.class.getName());

        private final List<Listener> _listeners = new CopyOnWriteArrayList<>();
        private final Thread _thread;

        public Atomic(String name, boolean daemon) {
            _thread = new Thread(this::run, name);
            _thread.setDaemon(daemon);
        }

        @Override
        public void register(Listener listener) {
            _listeners.add(listener);
        }

        @Override
        public void requestStartup() {
            _thread.start();
        }

        private void run() {
            _listeners.forEach(Listener::onStart);
            try {
                while (true) {
                    _listeners.forEach(Listener::onCycle);
                }
            } catch (RuntimeException exception) {
                LOGGER.log(Level.WARNING, "Runner " + _thread.getName() + " stopped", exception);
            } finally {
                _listeners.forEach(Listener::onShutdown);
            }
        }
    }
}
