// Stand-in for the host: a short example that loads the plug-in the way the recorder does, runs
// the streaming server, serves the web handlers and the API, and fires the host's events on typed
// commands. It is not the recorder.
package cattura.host;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.DeviceProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.legacy.AudioDeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.DeviceVO;
import cattura.agents.configuration.model.vos.capture.legacy.VideoDeviceVO;
import cattura.agents.configuration.model.vos.events.internal.CaptureSessionConstructionEvent;
import cattura.agents.configuration.model.vos.events.internal.DetectionBeginEvent;
import cattura.agents.configuration.model.vos.events.internal.DevicesDetectedEvent;
import cattura.agents.configuration.model.vos.events.internal.ProcessorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.settings.Settings;
import cattura.utils.string.StringUtilities;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.events.BuildAPIEvent;
import cattura.web.live_preview.LivePreviewPlugin;
import cattura.web.server.vos.events.WebServerEvent;

import com.cattura.agents.bridge.model.GraphBuilder;
import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.Processor;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelConfig;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.WebServer;
import org.webbitserver.WebServers;
import org.webbitserver.netty.NettyWebServer;

public class ExampleHost {
    private static final Logger LOGGER = Logger.getLogger(ExampleHost.class.getName());
    private static final Splitter LIST = Splitter.on(',').trimResults().omitEmptyStrings();
    /** A video device: "name:WIDTHxHEIGHT@FPS". */
    private static final Pattern VIDEO_DEVICE = Pattern.compile("(.+):(\\d+)x(\\d+)@(\\d+)");
    private static final String STREAMING_SERVER_CONFIG = "stubs/nginx/nginx-rtmp.conf";

    private final Properties _properties;
    private final File _storage;
    private final MediaProcessingModule _module = new MediaProcessingModule();
    private final HostFacade _facade = new HostFacade("host-" + UUID.randomUUID());
    private final LivePreviewPlugin _plugin = new LivePreviewPlugin();
    private Process _streamingServer;
    private WebServer _webServer;

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        ExampleHost host = new ExampleHost(properties);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        host.start();
        System.out.println("Serving on http://localhost:" + host.getPort() + "/ (commands: record TITLE, stop, detect, quit)");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null && !line.trim().equals("quit"); line = input.readLine()) {
            System.out.println(host.command(line.trim()));
        }
        System.out.println("bye");
        System.exit(0);
    }

    /** Registers the host's proxies, as the recorder has them before plug-ins load. */
    public ExampleHost(Properties properties) throws IOException {
        _properties = properties;
        _storage = new File(properties.getProperty("storage-dir", "storage")).getAbsoluteFile();
        _facade.registerProxy(new EnvironmentProxy(_storage));
        Map<String, String> userSettings = Maps.newHashMap();
        properties.stringPropertyNames().stream().filter(name -> name.startsWith("user."))
            .forEach(name -> userSettings.put(name.substring("user.".length()), properties.getProperty(name)));
        _facade.registerProxy(new SettingsProxy(new Settings.Default(userSettings)));
        _facade.registerProxy(new DeviceProxy(createDevices()));
        _facade.registerProxy(new MediaProcessingProxy(_module));
        _facade.registerProxy(new CaptureStateProxy());
    }

    /** Loads the plug-in, then starts the streaming server and the web server. */
    public void start() throws Exception {
        inject(Plugin.Inject.Info.class, new PluginInfo(new File(LivePreviewPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
        inject(Plugin.Inject.Facade.class, _facade);
        inject(Plugin.Inject.SystemSettings.class, new Settings.Default(Maps.fromProperties(_properties)));
        inject(Plugin.Inject.Logger.class, Logger.getLogger(LivePreviewPlugin.NAME));
        _plugin.getDASHFragmentDirectory().mkdirs();
        for (Method method : LivePreviewPlugin.class.getMethods()) {
            if (method.isAnnotationPresent(Plugin.On.Load.class)) {
                method.invoke(_plugin);
            }
        }
        _streamingServer = startStreamingServer();

        _module.findPlugins();
        fire(new ProcessorPluginsFoundEvent());

        _webServer = WebServers.createWebServer(Integer.parseInt(_properties.getProperty("http-port", "8080")));
        fire(new WebServerEvent(_webServer));
        APIBuilder api = new APIBuilder();
        fire(new BuildAPIEvent(api));
        _webServer.add(api);
        _webServer.start().get();
        dropExceptionsOfClosedConnections();
    }

    /**
     * Webbit answers each exception on a connection with a 500, and writing it to a reset connection
     * raises another exception, without end: each new connection's pipeline drops those of closed ones.
     */
    private void dropExceptionsOfClosedConnections() throws ReflectiveOperationException {
        Field serverChannel = NettyWebServer.class.getDeclaredField("channel");
        serverChannel.setAccessible(true);
        ChannelConfig config = ((Channel) serverChannel.get(_webServer)).getConfig();
        ChannelPipelineFactory webbitPipelines = config.getPipelineFactory();
        config.setPipelineFactory(() -> {
            ChannelPipeline pipeline = webbitPipelines.getPipeline();
            pipeline.addBefore("handler", "drop-closed-exceptions", new SimpleChannelUpstreamHandler() {
                @Override
                public void exceptionCaught(ChannelHandlerContext context, ExceptionEvent event) throws Exception {
                    if (event.getChannel().isOpen()) {
                        super.exceptionCaught(context, event);
                    }
                }
            });
            return pipeline;
        });
    }

    public int getPort() {
        return _webServer.getPort();
    }

    public LivePreviewPlugin getPlugin() {
        return _plugin;
    }

    /** Runs a typed command and says what it did. */
    public String command(String line) throws Exception {
        CaptureStateProxy captureState = (CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME);
        DeviceProxy devices = (DeviceProxy) _facade.retrieveProxy(DeviceProxy.NAME);
        CaptureRequest current = captureState.getCaptureState().getCaptureRequest();
        if (line.startsWith("record ")) {
            if (current != null) {
                return "already recording " + current.getMediaPackageID();
            }
            CaptureRequest request = new CaptureRequest(UUID.randomUUID().toString(), line.substring("record ".length()).trim());
            GraphBuilder.Graph graph = createRecordingGraph(request, devices.getDeviceList());
            fire(new CaptureSessionConstructionEvent(request, graph));
            captureState.setCaptureState(new CaptureStateProxy.CaptureState(
                new CaptureStateProxy.SessionState(request, graph.startCapture().get())));
            return "recording " + request.getMediaPackageID() + " \"" + request.getTitle() + "\"";
        } else if (line.equals("stop")) {
            if (current == null) {
                return "not recording";
            }
            CaptureStateProxy.SessionState session = captureState.getCaptureState()
                .getSessionStateForMediaPackageId(current.getMediaPackageID()).get();
            current.stopped();
            session.getSession().stop().get();
            captureState.setCaptureState(new CaptureStateProxy.CaptureState(null));
            return "stopped " + current.getMediaPackageID();
        } else if (line.equals("detect")) {
            fire(new DetectionBeginEvent(false));
            fire(new DevicesDetectedEvent<>(devices.getDeviceList()));
            return "detected " + devices.getDeviceList().size() + " devices";
        }
        return "unknown command: " + line;
    }

    /** Hands the event to every @Processor.Subscribe method that takes it, on the plug-in and the proxies. */
    public void fire(Object event) {
        List<Object> subscribers = Lists.newArrayList(_plugin);
        subscribers.addAll(_facade._proxies);
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
                if (subscribe != null && subscribe.type().isInstance(event)) {
                    try {
                        method.invoke(subscriber, event);
                    } catch (IllegalAccessException | InvocationTargetException exception) {
                        LOGGER.log(Level.WARNING, "Subscriber " + method + " failed", exception);
                    }
                }
            }
        }
    }

    /** Stops the web server, the engine and the streaming server. */
    public void stop() {
        if (_webServer != null) {
            _webServer.stop();
        }
        _module.shutdown();
        if (_streamingServer != null) {
            _streamingServer.destroy();
            try {
                _streamingServer.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * A node per device; each camera feeds its own writer ("primary:" the first, "source:" the
     * others) and a thumbnail saver, and the first microphone feeds every writer.
     */
    private GraphBuilder.Graph createRecordingGraph(CaptureRequest request, List<DeviceVO> devices) {
        GraphBuilder.Graph graph = _module.getGraphBuilder()
            .get(new File(_storage, "recordings/" + request.getMediaPackageID())).make();
        GraphBuilder.Graph.Node microphone = null;
        for (DeviceVO device : devices) {
            if (device instanceof AudioDeviceVO) {
                GraphBuilder.Graph.Node node = graph.add(device.getPluginID()).linkParents(0)
                    .configure(ImmutableMap.of("device", ((AudioDeviceVO) device).createConfiguration()));
                microphone = (microphone == null) ? node : microphone;
            }
        }
        boolean first = true;
        for (DeviceVO device : devices) {
            if (device instanceof VideoDeviceVO) {
                VideoDeviceVO camera = (VideoDeviceVO) device;
                GraphBuilder.Graph.Node node = graph.add(camera.getPluginID()).linkParents(0)
                    .configure(ImmutableMap.of("device", camera.getConfigStructure()));
                graph.add(MediaProcessingModule.RECORDING_WRITER).linkParents(node, microphone)
                    .configure(ImmutableMap.of("video", camera.getVideoFrame(),
                        "id", (first ? "primary:" : "source:") + camera.getName()));
                graph.add(MediaProcessingModule.SAVE_FRAME).linkParents(node)
                    .configure(ImmutableMap.of("filename", "thumbnail-" + camera.getSanitizedID(), "extension", "png"));
                first = false;
            }
        }
        return graph;
    }

    /** The devices of the "video-devices" and "audio-devices" properties; each camera gets a blank thumbnail. */
    private List<DeviceVO> createDevices() throws IOException {
        List<DeviceVO> devices = Lists.newArrayList();
        for (String description : LIST.split(_properties.getProperty("video-devices", ""))) {
            Matcher matcher = VIDEO_DEVICE.matcher(description);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("A video device is name:WIDTHxHEIGHT@FPS, not " + description);
            }
            int width = Integer.parseInt(matcher.group(2)), height = Integer.parseInt(matcher.group(3));
            File thumbnail = new File(_storage, "thumbnails/" + StringUtilities.createSafeID(matcher.group(1)) + ".png");
            thumbnail.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(width / 8, height / 8, BufferedImage.TYPE_INT_RGB), "png", thumbnail);
            devices.add(new VideoDeviceVO(matcher.group(1), MediaProcessingModule.TEST_PATTERN_CAMERA,
                width, height, Integer.parseInt(matcher.group(4)), thumbnail));
        }
        for (String name : LIST.split(_properties.getProperty("audio-devices", ""))) {
            devices.add(new AudioDeviceVO(name, MediaProcessingModule.TEST_TONE_MICROPHONE));
        }
        return devices;
    }

    /** nginx with the RTMP module, writing DASH into the plug-in's dash-fragment-directory. */
    private Process startStreamingServer() throws IOException {
        Path folder = Files.createTempDirectory("live-preview-nginx");
        Path config = folder.resolve("nginx.conf");
        Files.writeString(config, Files.readString(Path.of(STREAMING_SERVER_CONFIG))
            .replace("DASH_PATH", _plugin.getDASHFragmentDirectory().getAbsolutePath()));
        return new ProcessBuilder("nginx", "-p", folder.toString(), "-c", config.toString(), "-e", "stderr")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start();
    }

    private void inject(Class<? extends Annotation> annotation, Object value) throws IllegalAccessException {
        for (Field field : LivePreviewPlugin.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(annotation)) {
                field.setAccessible(true);
                field.set(_plugin, value);
            }
        }
    }

    /** The host's facade, which knows its proxies so that events reach them. */
    private static class HostFacade extends Facade {
        private final List<IProxy> _proxies = Lists.newCopyOnWriteArrayList();

        HostFacade(String key) {
            super(key);
        }

        @Override
        public void registerProxy(IProxy proxy) {
            _proxies.add(proxy);
            super.registerProxy(proxy);
        }
    }
}
