/*
 * Each call builds a workspace window from a new child Guice injector configured by a
 * WorkspaceModule. The module is given the scope, the store and the shared AppConfig, and
 * MainWindow comes from that child.
 */
package dev.brivezo.commander.workspace;

import com.google.inject.Inject;
import com.google.inject.Injector;

import dev.brivezo.commander.config.AppConfig;
import dev.brivezo.commander.ui.main.MainWindow;

public final class WorkspaceScreenFactory implements WorkspaceSessionFactory {

    @Inject
    private Injector injector;

    @Inject
    private AppConfig config;

    @Override
    public WorkspaceWindow createSession(WorkspaceScope workspaceScope, WorkspaceStore workspaceStore) {
        Injector child = injector.createChildInjector(new WorkspaceModule(workspaceScope, workspaceStore, config));
        return child.getInstance(MainWindow.class);
    }
}
