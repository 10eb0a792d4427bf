/*
 * Wires live preview and streaming into the host: on load it registers a StreamProxy and a
 * PreviewProxy with the PureMVC facade and points a shared RTMPHelper at the configured streamer
 * plugin. Subscribed event handlers then add web services and the preview API, close device
 * previews on detection, module death or capture session construction, and build a recording
 * preview for each new capture session. The service methods look previews up by id through the
 * PreviewProxy registered in onLoad, so they rely on onLoad having run first. Each setting getter
 * reads the injected Settings and falls back to a default when the key is absent.
 */
package cattura.web.live_preview;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.vos.events.internal.CaptureSessionConstructionEvent;
import cattura.agents.configuration.model.vos.events.internal.DetectionBeginEvent;
import cattura.agents.configuration.model.vos.events.internal.MediaProcessingModuleDeathEvent;
import cattura.agents.configuration.model.vos.events.internal.ProcessorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.settings.Settings;
import cattura.web.api.vos.events.BuildAPIEvent;
import cattura.web.live_preview.api.PreviewAPI;
import cattura.web.live_preview.builders.DevicePreviewBuilder;
import cattura.web.live_preview.builders.RecordingPreviewBuilder;
import cattura.web.live_preview.helpers.RTMPHelper;
import cattura.web.live_preview.proxies.PreviewProxy;
import cattura.web.live_preview.proxies.StreamProxy;
import cattura.web.live_preview.services.DASHPreviewLoaderService;
import cattura.web.live_preview.services.HtdocsWebService;
import cattura.web.live_preview.services.LivePreviewImageService;
import cattura.web.live_preview.services.LivePreviewPlayerService;
import cattura.web.live_preview.vos.Preview;
import cattura.web.server.vos.events.WebServerEvent;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.Processor;

import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * Cattura CaptureCast plugin for previewing and streaming CaptureCast recordings.
 */
@PluginImplementation
public class LivePreviewPlugin implements Plugin {

  public static final String NAME = LivePreviewPlugin.class.getName();

  /**
   * Used until the host injects its own logger into _logger.
   */
  private static final Logger LOGGER = Logger.getLogger(LivePreviewPlugin.NAME);

  /**
   * Static, so getInfo() works without an instance; onWebServerCreate reads the htdocs resource
   * from it.
   */
  @Plugin.Inject.Info
  private static PluginInfo _info;
  public static PluginInfo getInfo() { return _info; }

  @Inject.Facade
  private Facade _facade;

  /**
   * Keys looked up in the injected system settings.
   */
  private static final class SettingNames {

    public static final String RTMP_STREAMER_PLUGIN_ID = "rtmp-streamer-plugin-id";
    public static final String ENABLE_PREVIEW_REAPER = "enable-preview-reaper";
    public static final String REAPER_INTERVAL_MILLIS = "reaper-interval-millis";
    public static final String MANIFEST_POLL_PERIOD_MILLIS = "manifest-poll-period-millis";
    public static final String STALE_CLIENT_TIMEOUT_MILLIS = "stale-client-timeout-millis";
    public static final String SAVE_IMAGE_INTERVAL_SECONDS = "save-image-interval-seconds";
    public static final String RTMP_HOST = "rtmp-host";
    public static final String DASH_FRAGMENT_DIRECTORY = "dash-fragment-directory";

  }

  /**
   * Fallbacks used when a key is missing; the reaper interval and stale-client timeout are 10,000
   * ms, and the manifest poll period is 3,000 ms.
   */
  private static final class SettingDefaults {

    public static final String RTMP_STREAMER_PLUGIN_ID = "cattura.encoding.rtmp.RTMPStreamingPlugin";
    public static final boolean ENABLE_PREVIEW_REAPER = true;
    public static final long REAPER_INTERVAL_MILLIS = Duration.of(10, ChronoUnit.SECONDS).toMillis();
    public static final long MANIFEST_POLL_PERIOD_MILLIS = Duration.of(3, ChronoUnit.SECONDS).toMillis();
    public static final long STALE_CLIENT_TIMEOUT_MILLIS = Duration.of(10, ChronoUnit.SECONDS).toMillis();
    public static final long SAVE_IMAGE_INTERVAL_SECONDS = 1L; // Default: once per second
    public static final String RTMP_HOST = "localhost"; // Default: the local server
    public static final String DASH_FRAGMENT_DIRECTORY = "/tmp/dash";

  }

  /**
   * Starts as Settings.EMPTY until the host injects the system settings.
   */
  @Inject.SystemSettings
  private Settings _settings = Settings.EMPTY;

  @Inject.Logger
  private Logger _logger = LOGGER;

  /**
   * Built with the default host; refreshStreamerPlugins later sets the configured host and
   * streamer plugin. The same instance is handed to StreamProxy, so those later changes reach it.
   */
  private final RTMPHelper _rtmpHelper = new RTMPHelper(SettingDefaults.RTMP_HOST);

  @Plugin.On.Load
  public void onLoad() {
    _logger.info("Cattura CaptureCast Live Preview Plugin loaded");

    // Read once at load and passed to StreamProxy, so changing the setting afterwards does not
    // affect the running proxy.
    final boolean enablePreviewReaper = isPreviewReaperEnabled();
    if (enablePreviewReaper) {
      _logger.log(Level.INFO, "Preview reaper is -enabled- (To disable it, set enable-preview-reaper to false in plugin config)");
      _logger.log(Level.INFO, "Preview reaper interval={0}ms; stale preview timeout={1}ms", new Object[] { getReaperIntervalMillis(), getStaleClientTimeoutMillis() });
    }

    _facade.registerProxy(new StreamProxy(this, _rtmpHelper, enablePreviewReaper));

    // The recording builder takes the save-image interval as a Duration, e.g. the default 1
    // becomes one second.
    _facade.registerProxy(new PreviewProxy(
      new DevicePreviewBuilder(),
      new RecordingPreviewBuilder().setSaveImageInterval(Duration.of(getSaveImageIntervalSeconds(), ChronoUnit.SECONDS))
    ));

    // If the capture module has not found its plugins yet this returns early;
    // onProcessorPluginsFound retries once they are found.
    refreshStreamerPlugins();
  }

  @Processor.Subscribe(type = WebServerEvent.class)
  public void onWebServerCreate(WebServerEvent serverEvent) {
    // All four services are added each time a WebServerEvent arrives.
    serverEvent.getWebServer().add(new LivePreviewImageService(_facade));
    serverEvent.getWebServer().add(new DASHPreviewLoaderService(_facade));
    serverEvent.getWebServer().add(new LivePreviewPlayerService(this, _facade));
    // Static player files from the plugin's htdocs resource are served under /live-player/.
    serverEvent.getWebServer().add(new HtdocsWebService(_info.getResource("htdocs"), "/live-player/"));
  }

  @Processor.Subscribe(type = BuildAPIEvent.class)
  public void onBuildAPIEvent(BuildAPIEvent event) {
    // The PreviewAPI is built against the event's builder; the instance is not kept here.
    new PreviewAPI(_facade, this, event.getBuilder());
  }

  @Processor.Subscribe(type = ProcessorPluginsFoundEvent.class)
  public void onProcessorPluginsFound(ProcessorPluginsFoundEvent event) {
    refreshStreamerPlugins();
  }

  @Processor.Subscribe(type = DetectionBeginEvent.class)
  public void closeAllStreamsForRedetection(DetectionBeginEvent event) {
    final PreviewProxy previewProxy = (PreviewProxy) _facade.retrieveProxy(PreviewProxy.NAME);

    // The proxy is fetched regardless, but device previews are only closed when the detection has
    // not been vetoed.
    if (!event.isVetoed()) {
      previewProxy.closeAllDevicePreviewSessions();
    }
  }

  /**
   * Closes all device previews when the media processing module dies.
   */
  @Processor.Subscribe(type = MediaProcessingModuleDeathEvent.class)
  public void onMediaProcessingModuleDeath(MediaProcessingModuleDeathEvent event) {
    // Unlike the detection handler there is no veto check; every module death closes all device
    // previews.
    final PreviewProxy previewProxy = (PreviewProxy)_facade.retrieveProxy(PreviewProxy.NAME);

    previewProxy.closeAllDevicePreviewSessions();
  }

  // Device previews are shut down whenever a capture session is constructed.
  @Processor.Subscribe(type = CaptureSessionConstructionEvent.class)
  public void closeDevicePreviewsOnCaptureStart(CaptureSessionConstructionEvent event)
    throws TimeoutException, InterruptedException, ExecutionException {

    // Both this handler and createPreviewToCaptureSession subscribe to
    // CaptureSessionConstructionEvent, so one event both closes device previews and sets up the
    // recording preview.
    final PreviewProxy previewProxy = (PreviewProxy) _facade.retrieveProxy(PreviewProxy.NAME);
    previewProxy.closeAllDevicePreviewSessions();
  }

  @Processor.Subscribe(type = CaptureSessionConstructionEvent.class)
  public void createPreviewToCaptureSession(CaptureSessionConstructionEvent event)
    throws TimeoutException, InterruptedException, ExecutionException {

    final PreviewProxy previewProxy = (PreviewProxy) _facade.retrieveProxy(PreviewProxy.NAME);
    // Uses the event's request and graph to get the recording's preview; the returned value is not
    // used here.
    previewProxy.getPreviewForRecording(event.getRequest(), event.getGraph());
  }

  @Processor.Factory.Service(description = "Returns the preview for a given id (recording or device). Returns null if it does not exist.")
  public Preview getPreviewFor(
    @Processor.Factory.Service.Parameter(name = "id") String id) {
    final PreviewProxy previewProxy = (PreviewProxy)_facade.retrieveProxy(PreviewProxy.NAME);

    return previewProxy.getPreview(id);
  }

  @Processor.Factory.Service(description = "Returns an object describing all of the streams associated with a given id.")
  public List<Preview.Source> getStreamsFor(
    @Processor.Factory.Service.Parameter(name = "id") String id) {
    final PreviewProxy previewProxy = (PreviewProxy)_facade.retrieveProxy(PreviewProxy.NAME);

    final Preview group = previewProxy.getPreview(id);
    // An unknown id gives an empty list rather than null, so callers can iterate the result
    // directly.
    if (group == null) {
      return Collections.emptyList();
    }

    return group.getSources();
  }

  @Processor.Factory.Service(description = "Get the plugin's preferred manifest poll interval, in milliseconds")
  public long getManifestPollPeriodMillis() {
    // Falls back to 3,000 ms when the setting is absent.
    return _settings.getLong(SettingNames.MANIFEST_POLL_PERIOD_MILLIS).orElse(SettingDefaults.MANIFEST_POLL_PERIOD_MILLIS);
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Settings
  // ------------------------------------------------------------------------------------------------------------------

  public boolean isPreviewReaperEnabled() {
    return _settings.getBoolean(SettingNames.ENABLE_PREVIEW_REAPER).orElse(SettingDefaults.ENABLE_PREVIEW_REAPER);
  }

  public long getReaperIntervalMillis() {
    // Reported in the onLoad log line when the reaper is enabled.
    return _settings.getLong(SettingNames.REAPER_INTERVAL_MILLIS).orElse(SettingDefaults.REAPER_INTERVAL_MILLIS);
  }

  public long getStaleClientTimeoutMillis() {
    return _settings.getLong(SettingNames.STALE_CLIENT_TIMEOUT_MILLIS).orElse(SettingDefaults.STALE_CLIENT_TIMEOUT_MILLIS);
  }

  public long getSaveImageIntervalSeconds() {
    return _settings.getLong(SettingNames.SAVE_IMAGE_INTERVAL_SECONDS).orElse(SettingDefaults.SAVE_IMAGE_INTERVAL_SECONDS);
  }

  public File getDASHFragmentDirectory() {
    // Only builds the File; nothing here creates or checks the directory, which defaults to
    // /tmp/dash.
    return new File(_settings.getString(SettingNames.DASH_FRAGMENT_DIRECTORY).orElse(SettingDefaults.DASH_FRAGMENT_DIRECTORY));
  }

  public String getRTMPHost() {
    // Falls back to localhost, the same host the RTMPHelper starts with.
    return _settings.getString(SettingNames.RTMP_HOST).orElse(SettingDefaults.RTMP_HOST);
  }

  private String getRTMPStreamerPluginID() {
    return _settings.getString(SettingNames.RTMP_STREAMER_PLUGIN_ID).orElse(SettingDefaults.RTMP_STREAMER_PLUGIN_ID);
  }

  /**
   * Called from onLoad and on every ProcessorPluginsFoundEvent, so the helper's plugin and host
   * are refreshed each time plugins are discovered.
   */
  private void refreshStreamerPlugins() {
    MediaProcessingProxy mediaProcessingProxy =
      (MediaProcessingProxy) _facade.retrieveProxy(MediaProcessingProxy.NAME);
    final MediaProcessingModule module = mediaProcessingProxy.getCaptureModule();

    // Without found plugins there is nothing to look up, and the helper keeps its previous plugin
    // and host.
    if (!module.hasFoundPlugins()) {
      return;
    }

    // The plugin is set before the host, and availability is checked only after both are set.
    _rtmpHelper.setPlugin(module.getPlugin(getRTMPStreamerPluginID()));
    _rtmpHelper.setHost(getRTMPHost());

    // A missing streamer plugin is only logged as a warning; loading continues without RTMP live
    // previews.
    if (!_rtmpHelper.isPluginAvailable()) {
      _logger.log(Level.WARNING, "RTMP Streaming plugin `{0}` is not available. There will be no RTMP live previews.", getRTMPStreamerPluginID());
    }
  }
}
