// Stand-in for the host's media engine: capture graphs, one per folder, whose nodes run their
// plugins while the graph captures.
package com.cattura.agents.bridge.model;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class GraphBuilder {
    private static final Logger LOGGER = Logger.getLogger(GraphBuilder.class.getName());

    private final MediaProcessingModule _module;
    private final Map<File, Graph> _graphs = new ConcurrentHashMap<>();

    GraphBuilder(MediaProcessingModule module) {
        _module = module;
    }

    /** The graph of the folder; the same graph every time for the same folder. */
    public Graph get(File folder) {
        return _graphs.computeIfAbsent(folder.getAbsoluteFile(), root -> new Graph(_module, root).make());
    }

    void stopAll() {
        _graphs.values().forEach(Graph::stopCapture);
    }

    public static class Graph {
        private final MediaProcessingModule _module;
        private final File _root;
        private final List<Node> _nodes = new CopyOnWriteArrayList<>();
        private int _nextID;
        private volatile boolean _capturing;

        Graph(MediaProcessingModule module, File root) {
            _module = module;
            _root = root;
        }

        /** Stops what the graph runs and empties it to its root node, id 0. */
        public synchronized Graph make() {
            stopCapture();
            _nodes.clear();
            _nextID = 0;
            _nodes.add(new Node(this, _nextID++, null));
            return this;
        }

        public File getRoot() {
            return _root;
        }

        public synchronized Node add(String pluginID) {
            Node node = new Node(this, _nextID++, pluginID);
            _nodes.add(node);
            return node;
        }

        public List<Node> selectNodesByType(Processor.TYPE type) {
            return selectNodes(node -> node.type() == type);
        }

        public List<Node> selectNodes(Predicate<Node> predicate) {
            return _nodes.stream().filter(predicate).collect(Collectors.toList());
        }

        /** Starts every node; nodes linked in later start as they are linked. */
        public Future<MediaProcessingModule.Session> startCapture() {
            _capturing = true;
            _nodes.forEach(Node::start);
            return CompletableFuture.completedFuture(new MediaProcessingModule.Session(_module, this));
        }

        void stopCapture() {
            _capturing = false;
            _nodes.forEach(Node::stop);
        }

        public static class Node {
            private final Graph _graph;
            private final int _id;
            private final String _pluginID;
            private final Map<String, Object> _config = new ConcurrentHashMap<>();
            private final Set<Node> _parents = new CopyOnWriteArraySet<>();
            private volatile boolean _valid = true;
            private AutoCloseable _running;

            Node(Graph graph, int id, String pluginID) {
                _graph = graph;
                _id = id;
                _pluginID = pluginID;
            }

            public int id() {
                return _id;
            }

            public String pluginID() {
                return _pluginID;
            }

            /** The type of the node's plugin; null for the root. */
            public Processor.TYPE type() {
                return plugin().map(MediaProcessingModule.Plugin::getType).orElse(null);
            }

            public Map<String, Object> config() {
                return _config;
            }

            public Node configure(Map<String, Object> config) {
                _config.putAll(config);
                return this;
            }

            public Node linkParents(Node... parents) {
                Arrays.stream(parents).filter(Objects::nonNull).forEach(_parents::add);
                if (_graph._capturing) {
                    start();
                }
                return this;
            }

            public Node linkParents(int... ids) {
                return linkParents(_graph._nodes.stream()
                    .filter(node -> Arrays.stream(ids).anyMatch(id -> id == node._id))
                    .toArray(Node[]::new));
            }

            public List<Node> parents() {
                return ImmutableList.copyOf(_parents);
            }

            public List<Node> children(String pluginID) {
                return _graph.selectNodes(node -> node._parents.contains(this) && pluginID.equals(node._pluginID));
            }

            public void unlinkFrom(Collection<Node> parents) {
                _parents.removeAll(parents);
            }

            /** Present when the node's plugin produces the type. */
            public Optional<Element.TYPE> output(Element.TYPE type) {
                return plugin().filter(plugin -> plugin.getOutputInterests().contains(type.name())).map(plugin -> type);
            }

            public File workingDir() {
                return _graph._root;
            }

            public boolean valid() {
                return _valid;
            }

            /** A "stop" event ends what the node runs. */
            public void transmitEvent(String name, Object value) {
                if ("stop".equals(name)) {
                    stop();
                }
            }

            public void remove() {
                stop();
                _valid = false;
                _graph._nodes.remove(this);
            }

            private Optional<MediaProcessingModule.Plugin> plugin() {
                return Optional.ofNullable(_graph._module.getPlugin(_pluginID));
            }

            synchronized void start() {
                if (_running != null || !_valid) {
                    return;
                }
                try {
                    _running = plugin().map(plugin -> plugin.run(this)).orElse(null);
                } catch (RuntimeException exception) {
                    LOGGER.log(Level.WARNING, "Node " + _id + " (" + _pluginID + ") failed to start", exception);
                }
            }

            synchronized void stop() {
                if (_running == null) {
                    return;
                }
                try {
                    _running.close();
                } catch (Exception exception) {
                    LOGGER.log(Level.WARNING, "Node " + _id + " (" + _pluginID + ") failed to stop", exception);
                }
                _running = null;
            }

            @Override
            public String toString() {
                return "Node(" + _id + ", " + _pluginID + ")";
            }
        }
    }
}
