// Stand-in for the host: fired once the media engine has found its plugins.
package cattura.agents.configuration.model.vos.events.internal;

public class ProcessorPluginsFoundEvent {}
