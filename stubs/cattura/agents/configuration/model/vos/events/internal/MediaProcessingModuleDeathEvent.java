// Stand-in for the host: fired when the media engine dies.
package cattura.agents.configuration.model.vos.events.internal;

public class MediaProcessingModuleDeathEvent {}
