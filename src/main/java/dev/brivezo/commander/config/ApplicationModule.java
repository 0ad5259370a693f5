/*
 * Configures the Guice injector for the whole application. configure first installs a type
 * listener supplied by AppConfig, exposes every entry of the bundled app.properties as a named
 * String constant and binds the given AppConfig object. It then registers bindings in groups: core
 * infrastructure, the plugin context, the theme config store, generic services and dialogs, and
 * the workspace and transfer services. Most classes are eager singletons, created when the
 * injector is built. Interfaces are linked to those classes so each interface and its class share
 * one instance. A missing or unreadable properties file throws IllegalStateException, which stops
 * injector creation.
 */
package dev.brivezo.commander.config;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;
import com.google.inject.name.Names;

import dev.brivezo.commander.actions.AgentApprovalEvents;
import dev.brivezo.commander.actions.McpServer;
import dev.brivezo.commander.actions.AgentEndpointHandler;
import dev.brivezo.commander.common.ThemeConfigStore;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.commander.plugin.PluginLifecycle;
import dev.brivezo.commander.plugin.PluginInstaller;
import dev.brivezo.commander.plugin.PluginDescriptorReader;
import dev.brivezo.commander.plugin.PluginContextImpl;
import dev.brivezo.commander.plugin.PluginEventBus;
import dev.brivezo.commander.plugin.LocalPluginManager;
import dev.brivezo.commander.plugin.PluginBlacklist;
import dev.brivezo.commander.service.AnalyticsService;
import dev.brivezo.commander.service.CredentialService;
import dev.brivezo.commander.service.PluginUpdateService;
import dev.brivezo.commander.service.ThemeService;
import dev.brivezo.commander.service.ConnectivityService;
import dev.brivezo.commander.service.EulaSource;
import dev.brivezo.commander.service.LanguageService;
import dev.brivezo.commander.service.LogDirectoryOpener;
import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.commander.service.PluginUpdateNotifier;
import dev.brivezo.commander.service.UpdateService;
import dev.brivezo.commander.service.ShortcutService;
import dev.brivezo.commander.service.PluginMarketplaceService;
import dev.brivezo.commander.service.SettingsRegistry;
import dev.brivezo.commander.service.TerminalLauncher;
import dev.brivezo.commander.service.AppVersion;
import dev.brivezo.commander.service.ScreenCapture;
import dev.brivezo.commander.service.CrashReporter;
import dev.brivezo.commander.transfer.PluginCatalog;
import dev.brivezo.commander.transfer.ExportService;
import dev.brivezo.commander.transfer.ImportService;
import dev.brivezo.commander.transfer.TransferTargets;
import dev.brivezo.commander.ui.SysInfoDialog;
import dev.brivezo.commander.ui.pluginManagement.LocalPluginWarningDialog;
import dev.brivezo.commander.ui.AboutDialog;
import dev.brivezo.commander.ui.EulaDialog;
import dev.brivezo.commander.ui.UpdateNotifier;
import dev.brivezo.commander.ui.pluginManagement.LocalPluginInstaller;
import dev.brivezo.commander.ui.pluginManagement.PluginManagerView;
import dev.brivezo.commander.ui.settings.SettingsDialog;
import dev.brivezo.commander.ui.theme.ThemeEditor;
import dev.brivezo.commander.ui.transfer.TransferActionHandler;
import dev.brivezo.commander.ui.connections.ConnectionsMessageHandler;
import dev.brivezo.commander.sound.SoundManager;
import dev.brivezo.commander.actions.ActionRegistry;
import dev.brivezo.commander.actions.ActionRunner;
import dev.brivezo.commander.workspace.WorkspaceManager;
import dev.brivezo.commander.workspace.WorkspaceSwitcher;
import dev.brivezo.commander.workspace.WorkspaceScreenFactory;
import dev.brivezo.commander.workspace.WorkspaceSessionFactory;
import dev.brivezo.commander.workspace.WorkspaceRepository;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BrivezoPluginContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Executor;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Guice root module. Holds generic infrastructure bindings (settings, MCP,
 * connections, theming, plugins, updates) plus the file-manager specifics
 * (workspaces and the transfer services).
 */
public final class ApplicationModule extends AbstractModule {

	/**
	 * Supplies both the type listener and the instance bound for AppConfig, so every injection of
	 * AppConfig receives this same object.
	 */
	private final AppConfig config;

	public ApplicationModule(AppConfig config) {
		this.config = config;
	}

	@Override
	protected void configure() {
		// Matchers.any() hands every type Guice encounters to the listener, not just a chosen
		// subset.
		bindListener(Matchers.any(), config.typeListener());
		// Each property key becomes a String constant injectable under @Named with that key.
		// Loading happens here, at configure time, so a bad resource fails before any service
		// exists.
		Names.bindProperties(binder(), loadAppProperties());
		bind(AppConfig.class).toInstance(config);

		eagerInfrastructure();
		pluginContext();
		bindEagerSingleton(ThemeConfigStore.class);
		generic();
		fileManager();
	}

	/**
	 * Core infrastructure: event bus, executor, settings, language and credentials.
	 */
	private void eagerInfrastructure() {
		// asEagerSingleton creates one instance when the injector is built, whether or not
		// anything asks for it.
		bind(EventBus.class).asEagerSingleton();
		bind(TaskExecutor.class).asEagerSingleton();
		// A linked binding resolves through the TaskExecutor binding, so injecting Executor yields
		// the same eager TaskExecutor instance rather than a new one.
		bind(Executor.class).to(TaskExecutor.class);
		bind(SettingsStore.class).asEagerSingleton();
		// Code written against BrivezoSettings receives the application's single SettingsStore.
		bind(BrivezoSettings.class).to(SettingsStore.class);
		bind(LanguageService.class).asEagerSingleton();
		bind(PluginEventBus.class).asEagerSingleton();
		// Anything depending on BrivezoEventBus gets the shared PluginEventBus instance.
		bind(BrivezoEventBus.class).to(PluginEventBus.class);
		bind(CredentialService.class).asEagerSingleton();
	}

	/**
	 * Binds {@link BrivezoPluginContext} to the single shared context implementation.
	 */
	private void pluginContext() {
		// Binding the implementation as the eager singleton and linking the interface to it keeps
		// one context for callers of either type.
		bind(PluginContextImpl.class).asEagerSingleton();
		bind(BrivezoPluginContext.class).to(PluginContextImpl.class);
	}

	/**
	 * Generic application services: plugins, version/system info, marketplace,
	 * settings, themes, updates, diagnostics, and their dialogs/listeners.
	 */
	private void generic() {
		bindEagerSingleton(PluginInstaller.class);
		bindEagerSingleton(PluginLifecycle.class);
		bindEagerSingleton(PluginRegistry.class);
		bindEagerSingleton(PluginDescriptorReader.class);

		// Actions and MCP infrastructure.
		bindEagerSingleton(ActionRegistry.class);
		bindEagerSingleton(ActionRunner.class);
		bindEagerSingleton(McpServer.class);
		bindEagerSingleton(AgentEndpointHandler.class);
		bindEagerSingleton(AgentApprovalEvents.class);

		bindEagerSingleton(ConnectionsMessageHandler.class);
		bindEagerSingleton(SoundManager.class);
		bindEagerSingleton(LocalPluginManager.class);
		bindEagerSingleton(PluginScanner.class);
		bindEagerSingleton(PluginBlacklist.class);
		bindEagerSingleton(AppVersion.class);
		bindEagerSingleton(ScreenCapture.class);
		bindEagerSingleton(AnalyticsService.class);
		bindEagerSingleton(ConnectivityService.class);
		bindEagerSingleton(CrashReporter.class);
		bindEagerSingleton(EulaSource.class);
		bindEagerSingleton(LogDirectoryOpener.class);
		bindEagerSingleton(ShortcutService.class);
		bindEagerSingleton(PluginMarketplaceService.class);
		bindEagerSingleton(PluginUpdateService.class);
		bindEagerSingleton(SettingsRegistry.class);
		bindEagerSingleton(TerminalLauncher.class);
		bindEagerSingleton(ThemeService.class);
		bindEagerSingleton(UpdateService.class);

		bindEagerSingleton(AboutDialog.class);
		bindEagerSingleton(SysInfoDialog.class);
		bindEagerSingleton(EulaDialog.class);
		bindEagerSingleton(LocalPluginWarningDialog.class);
		bindEagerSingleton(LocalPluginInstaller.class);
		bindEagerSingleton(PluginManagerView.class);

		bindEagerSingleton(PluginUpdateNotifier.class);
		bindEagerSingleton(UpdateNotifier.class);
		bindEagerSingleton(SettingsDialog.class);
		bindEagerSingleton(ThemeEditor.class);
	}

	/**
	 * File-manager specifics: workspaces and the export/import services.
	 */
	private void fileManager() {
		// Here the Singleton scope applies to the WorkspaceSessionFactory key. It is created
		// lazily on the first injection, not at startup.
		bind(WorkspaceSessionFactory.class).to(WorkspaceScreenFactory.class).in(Singleton.class);
		bindEagerSingleton(WorkspaceRepository.class);
		bindEagerSingleton(WorkspaceManager.class);
		// Singleton but not eager, so the switcher is built on first use and then reused.
		bind(WorkspaceSwitcher.class).in(Singleton.class);

		// Callers asking for PluginCatalog receive one shared TransferTargets instance, created on
		// first request.
		bind(PluginCatalog.class).to(TransferTargets.class).in(Singleton.class);
		// These two services are created lazily, on first injection, and then shared.
		bind(ExportService.class).in(Singleton.class);
		bind(ImportService.class).in(Singleton.class);
		// Eager, unlike the transfer services above, so it exists from startup and pulls in its
		// dependencies at injector creation.
		bindEagerSingleton(TransferActionHandler.class);
	}

	/**
	 * Shorthand that keeps the long binding lists readable; it behaves exactly like
	 * bind(type).asEagerSingleton().
	 */
	private <T> void bindEagerSingleton(Class<T> type) {
		bind(type).asEagerSingleton();
	}

	@Provides
	@Singleton
	ObjectMapper provideObjectMapper() {
		// Dates are written as ISO text rather than numeric timestamps, and output is
		// pretty-printed with indentation.
		return JsonMapper.builder()
				.disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
				.enable(SerializationFeature.INDENT_OUTPUT)
				.build();
	}

	/**
	 * Reads app.properties from the classpath and returns it fully loaded. It never returns null;
	 * it throws instead.
	 */
	private static Properties loadAppProperties() {
		String resource = "/dev/brivezo/commander/app.properties";
		Properties props = new Properties();
		try (InputStream in = ApplicationModule.class.getResourceAsStream(resource)) {
			// getResourceAsStream returns null rather than throwing when the resource is absent,
			// so absence is turned into an explicit failure.
			if (in == null) {
				throw new IllegalStateException("Missing application properties: " + resource);
			}
			// Properties.load on an InputStream decodes as ISO-8859-1, so non-Latin characters in
			// the file need unicode escapes.
			props.load(in);
			return props;
		} catch (IOException e) {
			// Read errors are wrapped unchecked so configure can propagate them without declaring
			// IOException.
			throw new IllegalStateException("Could not load application properties", e);
		}
	}
}
