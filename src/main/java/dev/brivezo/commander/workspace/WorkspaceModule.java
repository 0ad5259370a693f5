package dev.brivezo.commander.workspace;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;

import dev.brivezo.commander.config.AppConfig;
import dev.brivezo.commander.ui.functionBar.FunctionKeyBar;
import dev.brivezo.commander.ui.main.MainWindow;
import dev.brivezo.commander.ui.main.SplitPanel;
import dev.brivezo.commander.ui.quickView.QuickViewController;
import dev.brivezo.commander.ui.quickView.QuickViewFactory;
import dev.brivezo.commander.ui.quickView.QuickViewLoader;
import dev.brivezo.commander.ui.quickView.QuickViewPane;
import dev.brivezo.commander.ui.quickView.QuickViewRegistry;

/**
 * Per-workspace dependency-injection module. Binds the workspace's scope and
 * store, and makes the function-key bar, the Quick View components, the split
 * panel and the main window singletons within the injector built from it, so
 * each workspace gets its own instances.
 */
public final class WorkspaceModule extends AbstractModule {

	private final WorkspaceScope scope;
	private final WorkspaceStore store;
	private final AppConfig appConfig;

	public WorkspaceModule(WorkspaceScope scope, WorkspaceStore store, AppConfig appConfig) {
		this.scope = scope;
		this.store = store;
		this.appConfig = appConfig;
	}

	@Override
	protected void configure() {
		// Applies the config listener to every type this injector injects.
		bindListener(Matchers.any(), appConfig.injectionListener());
		// Instances from the caller. Build one module per workspace, each with its own scope and
		// store.
		bind(WorkspaceScope.class).toInstance(scope);
		bind(WorkspaceStore.class).toInstance(store);
		// Singleton is per injector. Each workspace's injector creates its own instances of these
		// classes.
		bind(FunctionKeyBar.class).in(Singleton.class);
		bind(QuickViewPane.class).in(Singleton.class);
		bind(QuickViewFactory.class).in(Singleton.class);
		bind(QuickViewRegistry.class).in(Singleton.class);
		bind(QuickViewLoader.class).in(Singleton.class);
		bind(QuickViewController.class).in(Singleton.class);
		bind(SplitPanel.class).in(Singleton.class);
		bind(MainWindow.class).in(Singleton.class);
	}
}
