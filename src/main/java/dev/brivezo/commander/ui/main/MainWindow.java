package dev.brivezo.commander.ui.main;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.extras.FlatAnimatedLafChange;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import com.google.inject.Inject;

import dev.brivezo.commander.Brivezo;
import dev.brivezo.commander.common.DesktopIntegration;
import dev.brivezo.commander.common.FontSettings;
import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.common.Platform;
import dev.brivezo.commander.common.ThemeSettings;
import dev.brivezo.commander.config.EventBus;
import dev.brivezo.commander.event.FunctionKeyCommandEvent;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.commander.event.ThemeChangedEvent;
import dev.brivezo.commander.plugin.PluginMetadata;
import dev.brivezo.commander.plugin.PluginRegistry;
import dev.brivezo.commander.plugin.PluginScanner;
import dev.brivezo.commander.plugin.PluginWrapper;
import dev.brivezo.commander.service.AnalyticsService;
import dev.brivezo.commander.service.AnalyticsService.Event;
import dev.brivezo.commander.service.AppVersion;
import dev.brivezo.commander.service.AvailableUpdate;
import dev.brivezo.commander.service.ConnectivityService;
import dev.brivezo.commander.service.DownloadProgress;
import dev.brivezo.commander.service.Eula;
import dev.brivezo.commander.service.EulaSource;
import dev.brivezo.commander.service.LogDirectoryOpener;
import dev.brivezo.commander.service.PluginUpdateNotifier;
import dev.brivezo.commander.service.ScreenCapture;
import dev.brivezo.commander.service.SettingsStore;
import dev.brivezo.commander.service.TerminalLauncher;
import dev.brivezo.commander.service.ThemeService;
import dev.brivezo.commander.service.UpdateCheckResult;
import dev.brivezo.commander.service.UpdateService;
import dev.brivezo.commander.ui.AboutDialog;
import dev.brivezo.commander.ui.AnalyticsConsent;
import dev.brivezo.commander.ui.ChangeDrivePopup;
import dev.brivezo.commander.ui.EulaDialog;
import dev.brivezo.commander.ui.SysInfoDialog;
import dev.brivezo.commander.ui.common.CpuIndicator;
import dev.brivezo.commander.ui.common.MemoryIndicator;
import dev.brivezo.commander.ui.common.NetworkIndicator;
import dev.brivezo.commander.ui.common.UnverifiedLabel;
import dev.brivezo.commander.ui.common.UpdateProgressBar;
import dev.brivezo.commander.ui.filePanel.FilePanel;
import dev.brivezo.commander.ui.filePanel.controller.FilePanelController;
import dev.brivezo.commander.ui.filePanel.model.SortDescriptor;
import dev.brivezo.commander.ui.functionBar.FunctionKeyBar;
import dev.brivezo.commander.ui.pluginManagement.PluginManagerView;
import dev.brivezo.commander.ui.settings.SettingsDialog;
import dev.brivezo.commander.ui.theme.ThemeEditor;
import dev.brivezo.commander.workspace.KeyBindings;
import dev.brivezo.commander.workspace.WorkspaceAccents;
import dev.brivezo.commander.workspace.WorkspaceEntryProtocol;
import dev.brivezo.commander.workspace.WorkspaceLayout;
import dev.brivezo.commander.workspace.WorkspaceManager;
import dev.brivezo.commander.workspace.WorkspaceMenu;
import dev.brivezo.commander.workspace.WorkspaceScope;
import dev.brivezo.commander.workspace.WorkspaceSeed;
import dev.brivezo.commander.workspace.WorkspaceRepository;
import dev.brivezo.commander.workspace.WorkspaceWindow;
import dev.brivezo.commander.workspace.WorkspaceSwitcher;
import dev.brivezo.platform.BrivezoThemeScheme;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.FullscreenBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoResource;

import jakarta.annotation.PostConstruct;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * One workspace window: the frame, its menus, its key shortcuts and its fullscreen screen. Every
 * listener it installs is recorded in disposers so dispose can remove it.
 */
@Slf4j
public class MainWindow implements WorkspaceWindow, BrivezoEventListener {
    /**
     * Settings keys describing the window placement. They are written to this workspace's own
     * section; every other queued setting goes to the shared main window section.
     */
    private static final Set<String> windowSettingKeys = Set.of(
            "windowWidth", "windowHeight", "windowX", "windowY", "extendedState");

    @Getter
    private JFrame frame;
    /**
     * Set by the go-to-folder chord so the character it types is swallowed once.
     */
    private boolean goToFolderPending;
    /**
     * {@link System#nanoTime()} of the last Alt+F4 seen by the key dispatcher. A window close
     * that follows it within a second is turned into an application quit.
     */
    private long lastAltF4Nanos;

    private JMenuItem checkUpdatesItem;
    private JMenu leftMenu;
    private JMenu rightMenu;
    private UpdateProgressBar updateProgress;
    private MemoryIndicator memoryIndicator;
    private UnverifiedLabel pluginIndicator;
    private Component memoryIndicatorGap;
    private CpuIndicator cpuIndicator;
    private Component cpuIndicatorGap;
    private NetworkIndicator connectivityIndicator;
    private Component connectivityGap;
    /**
     * While set, every title request shows the default, version-bearing title.
     */
    private boolean fixedWindowTitle;
    /**
     * Title last asked for, kept without the appended workspace name so the suffix can be
     * recomposed whenever the affecting state changes.
     */
    private String windowTitle;

    private CardLayout cardLayout = new CardLayout();
    /**
     * Kept between 8 and 32 by the zoom keys.
     */
    private int fontSize;

    // Track modifier key states for function key labels.
    private boolean shiftHeld;
    private boolean ctrlHeld;
    private boolean altHeld;
    private boolean metaHeld;

    @Inject
    private SettingsStore settings;
    @Inject
    private AppVersion appInfo;
    @Inject
    private ScreenCapture screenshots;
    @Inject
    private LogDirectoryOpener logs;
    @Inject
    private AnalyticsService analytics;
    @Inject
    private UpdateService updateChecker;
    @Inject
    private PluginUpdateNotifier updateNotifier;
    @Inject
    private ThemeService themeService;
    @Inject
    private FunctionKeyBar functionKeyBar;
    @Inject
    private BrivezoEventBus eventBus;
    @Inject
    private PluginManagerView pluginManagerDialog;
    @Inject
    private ConnectivityService connectivity;
    @Inject
    private TerminalLauncher terminalLauncher;
    @Inject
    private ThemeEditor themesDialog;
    @Inject
    private SettingsDialog settingsDialog;
    @Inject
    private SysInfoDialog computerInfoDialog;
    @Inject
    private AboutDialog aboutDialog;
    @Inject
    private EulaSource license;
    @Inject
    private EulaDialog licenseDialog;
    @Inject
    private SplitPanel splitPanel;

    @Inject
    private PluginRegistry pluginRegistry;

    /** Registers the listeners for the commander events this window reacts to. */
    @Inject
    private EventBus eventBinder;

    /** Identity of the workspace this window belongs to. */
    @Inject
    private WorkspaceScope workspaceInfo;

    @Inject
    private WorkspaceManager workspaceManager;

    @Inject
    private WorkspaceSwitcher workspaceSwitcher;

    /** Last painted picture of this workspace, kept so the picker can draw workspaces without touching them. */
    private BufferedImage snapshot;
    /** Width of the next snapshot, recorded from the last request. */
    private int snapshotWidth = 1280;
    /** Re-paints the snapshot once the window stops changing, see {@link #scheduleSnapshot()}. */
    private Timer snapshotTimer;

    /** The store workspace layouts are written to and read from. */
    @Inject
    private WorkspaceRepository workspaceStore;

    @Inject
    private PluginScanner pluginLoader;

    private WorkspaceMenu workspaceMenu;
    /** Key-event dispatchers and bus subscriptions of this window; {@link #dispose()} removes them all. */
    private final List<Runnable> disposers = new ArrayList<>();
    /** Set by {@link #dispose()}; no setting is written afterwards. */
    private boolean closed;
    /**
     * Window settings waiting to be written. Flushed when {@link #windowSaveTimer} fires or
     * synchronously on a persist.
     */
    private final Map<String, Object> pendingWindowSettings = new LinkedHashMap<>();
    private Timer windowSaveTimer;
    /** Coalesces bursts of selection changes into one refresh, see {@link #scheduleFunctionBarRefresh()}. */
    private Timer functionBarRefreshTimer;
    /** Bumped per refresh; a reply carrying a stale generation is dropped. */
    private final AtomicLong menuGeneration = new AtomicLong();
    /** At most one change-drive popup request is in flight. */
    private final AtomicBoolean changeDriveBusy = new AtomicBoolean();

    private JComponent currentCard;

    private JPanel cardPanel;

    /**
     * Three pixels high, and hidden for workspaces without an accent.
     */
    private JPanel topStripe;

    /**
     * Non-null exactly while a fullscreen screen is open; event senders are compared to it by
     * identity.
     */
    private BaseBrivezoPlugin fullscreenPlugin;

    private JComponent fullscreenPanel;

    /** The entry the open fullscreen screen belongs to, with the plugin that owns it. */
    private FullscreenSession fullscreenSession;

    /**
     * The fullscreen screen as it was found in the workspace store, waiting to be brought
     * back when the window is shown, and the role recorded with it.
     */
    private WorkspaceLayout.Entry savedScreen;
    private String savedScreenRole;

    /** Whether a restore has been asked for, so it runs once at most. */
    private boolean restoreStarted;
    /**
     * Bumped whenever what the workspace displays is changed deliberately. A restore checks it
     * before and after loading a plugin, so finishing late never overrides a later choice.
     */
    private long navigationEpoch;

    /** The "restoring ..." cover, or null while the panels or a screen are on show. */
    private RestoringPanel restoringPanel;

    /** The sequence used to bring fullscreen screens back and capture their state. */
    private WorkspaceEntryProtocol entryProtocol;

    @PostConstruct
    public void init() {

        eventBus.subscribe(this);
        trackSubscription(eventBinder.listen(ThemeChangedEvent.class, this::onFontSizeEvent));
        trackSubscription(eventBinder.listen(SettingChangedEvent.class, this::onPreferenceChanged));
        trackSubscription(eventBinder.listen(FunctionKeyCommandEvent.class, this::onFunctionKeyCommand));
        if (SwingUtilities.isEventDispatchThread()) {
            buildWindow();
        } else {
            SwingUtilities.invokeLater(this::buildWindow);
        }
    }

    private void buildWindow() {
        // Affects only frames and dialogs created afterwards, so it has to precede the JFrame
        // below.
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);

        // macOS: use the native screen menu bar. The properties must be set before the
        // frame peer is created.
        if (Platform.isMac()) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.application.name", "Brivezo Commander");
        }

        // Set initial font size from saved preferences
        fontSize = settings.getOrDefault("MainWindow", "fontSize", FontSettings.DEFAULT_SIZE);
        fixedWindowTitle = settings.getOrDefault("MainWindow", "fixedWindowTitle", false);

        // Install the look-and-feel only once per JVM.
        if (javax.swing.UIManager.get(THEME_INSTALLED) == null) {
            // Runs before the frame exists, so applyLookAndFeel skips the animated snapshot and
            // the component tree update.
            applyLookAndFeel(themeService.activeScheme());
            javax.swing.UIManager.put(THEME_INSTALLED, Boolean.TRUE);
        }

        // Initialize function key bar default icons/labels
        functionKeyBar.refresh();

        frame = new JFrame(defaultTitle());
        // Kept without the workspace suffix, which setWindowTitle appends later.
        windowTitle = defaultTitle();
        // Closing is decided in windowClosing. The frame itself never disposes or hides on the
        // close button.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Restore window geometry from preferences
        frame.setSize(
                settings.getOrDefault(workspaceSection(), "windowWidth", 1024),
                settings.getOrDefault(workspaceSection(), "windowHeight", 768));
        frame.setMinimumSize(new Dimension(600, 400));

        // Restore window position (center on screen if no saved position)
        Integer savedX = settings.getOrDefault(workspaceSection(), "windowX", -1);
        Integer savedY = settings.getOrDefault(workspaceSection(), "windowY", -1);
        // Either coordinate negative, including the -1 default for a missing value, centres the
        // window on the screen.
        if (savedX >= 0 && savedY >= 0) {
            frame.setLocation(savedX, savedY);
        } else {
            frame.setLocationRelativeTo(null);
        }

        // The icon is decoded off the EDT and applied once it is ready.
        Thread.ofVirtual().name("app-icon-load").start(() -> {
            URL iconUrl = MainWindow.class.getResource("/images/icon-512.png");
            if (iconUrl == null) {
                log.warn("Application icon is missing from the classpath");
                return;
            }
            Image image = new javax.swing.ImageIcon(iconUrl).getImage();
            SwingUtilities.invokeLater(() -> {
                frame.setIconImage(image);
                if (Platform.isMac() && Taskbar.isTaskbarSupported()) {
                    Taskbar.getTaskbar().setIconImage(image);
                }
            });
        });

        // Use CardLayout for content to switch between views
        cardPanel = new JPanel(cardLayout);
        cardPanel.add(splitPanel.asComponent(), "SplitPanel");

        frame.setJMenuBar(buildMenuBar());
        if (Platform.isMac()) {
            DesktopIntegration.installHandlers(this::openAbout, this::openSettings, this::requestExit);
        }
        frame.setLayout(new BorderLayout());
        frame.add(cardPanel, BorderLayout.CENTER);
        frame.add(functionKeyBar.getPanel(), BorderLayout.SOUTH);

        // Thin accent stripe above the CardLayout.
        topStripe = new JPanel();
        topStripe.setPreferredSize(new Dimension(0, 3));
        frame.add(topStripe, BorderLayout.NORTH);
        refreshAccent();

        // The screenshot dispatcher is added first and is therefore asked first. When it handles
        // the chord the main dispatcher never sees the event.
        var kbfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // The screenshot chord only acts in developer mode.
        installKeyDispatcher(kbfm,
                guardedDispatcher(settings::isDeveloperModeOn, this::prepareScreenshotWindow));
        installKeyDispatcher(kbfm, createKeyDispatcher());

        // Window settings are written together once moving and resizing stop.
        windowSaveTimer = new Timer(500, e -> flushWindowSettings(false));
        windowSaveTimer.setRepeats(false);
        // Collapses a burst of tab, cursor and selection notifications into one plugin query.
        functionBarRefreshTimer = new Timer(80, e -> refreshFunctionBar());
        functionBarRefreshTimer.setRepeats(false);

        // Persist window geometry on resize/move
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Resizes and moves while maximized are ignored. This keeps the stored width,
                // height and position those of the restored window.
                if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0) {
                    saveWindowState();
                }
            }
            @Override
            public void componentMoved(ComponentEvent e) {
                if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0) {
                    saveWindowState();
                }
            }
        });
        // State changes record the maximized flag, and the restored bounds too once the window
        // leaves the maximized state.
        frame.addWindowStateListener(e -> saveWindowState());

        // Route window closing through the exit-confirmation path.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                final long strayAltF4At = lastAltF4Nanos;
                lastAltF4Nanos = 0;
                // A close that arrives within one second (1_000_000_000 ns) of an Alt+F4 press is
                // taken as that Alt+F4 slipping past the key dispatcher, and it quits the
                // application instead of closing only this workspace. The timestamp is read and
                // zeroed first, so a later close from the title bar is never mistaken for a stray
                // Alt+F4.
                if (strayAltF4At != 0 && System.nanoTime() - strayAltF4At < 1_000_000_000L) {
                    // Alt+F4 reached the window instead of the key dispatcher: quit.
                    var focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                    log.debug("Alt+F4 got past the key dispatcher and closed the window; quitting instead. Active window: {}, focus owner: {}",
                            focus.getActiveWindow(), focus.getFocusOwner());
                    requestExit();
                    return;
                }
                requestClose();
            }

            @Override
            public void windowActivated(WindowEvent e) {
                workspaceManager.markWorkspaceActive(workspaceInfo.getId());
                workspaceManager.checkRecentWorkspaces();
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                // Clear all modifier states when the window loses focus, so labels do not
                // remain stuck after a key release in another window.
                clearModifiers();
                scheduleSnapshot();
            }
        });

        // Load plugins asynchronously, then refresh the recent workspaces.
        pluginLoader.loadAll().whenComplete((v, ex) ->
                SwingUtilities.invokeLater(workspaceManager::checkRecentWorkspaces));
        splitPanel.initialize();
        setCurrentCard(splitPanel.asComponent());

        // Restore saved window state (maximized)
        if (settings.getOrDefault(workspaceSection(), "extendedState", false)) {
            frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        }

        // A fullscreen screen left open when the workspace was last saved is remembered
        // here and brought back when the window is shown.
        entryProtocol = new WorkspaceEntryProtocol(workspaceInfo);
        // Only remembered here; the screen is reopened in showWindow after the plugins have
        // loaded, not while the window is being built.
        WorkspaceLayout restoredLayout = workspaceStore.loadLayout(workspaceInfo.getId());
        if (restoredLayout != null && restoredLayout.fullscreenEntry() != null) {
            savedScreen = restoredLayout.fullscreenEntry();
            savedScreenRole = restoredLayout.getFullscreenRole();
        }
    }

    /**
     * Confirms the end-user license agreement, asks for analytics consent when pending and
     * records the start. On the first run the AI projects panel is opened.
     */
    @Override
    public void start() {
        // Read before the license dialog runs, so it reflects the state before any acceptance is
        // recorded.
        final boolean firstRun = license.isFirstRun();
        if (!confirmLicense()) {
            // Declining has already started the application shutdown in confirmLicense.
            return;
        }
        if (analytics.isConsentPending()) {
            analytics.setEnabled(AnalyticsConsent.askConsent(frame));
        }
        analytics.recordEvent(Event.APP_STARTED);
        if (firstRun) {
            openFirstRunPlugin();
        }
    }

    /**
     * Opens the AI projects panel on the left side for the first run. When the plugin is not
     * available the file panels stay as they are.
     */
    private void openFirstRunPlugin() {
        final String pluginId = "dev.brivezo.plugin.core.ai.projects.panel";
        final FilePanelBrivezoPlugin plugin = pluginRegistry.pluginsOfType(FilePanelBrivezoPlugin.class).stream()
                .filter(candidate -> pluginId.equals(pluginRegistry.metadataOf(candidate).id()))
                .findFirst().orElse(null);
        final var holder = plugin == null ? null : plugin.asFilePanel().getPluginMenuItems();
        // Any missing level, whether plugin, holder, item list or an empty list, leaves the file
        // panels as they are.
        if (holder == null || holder.getMenuItems() == null || holder.getMenuItems().isEmpty()) {
            log.info("First run: {} is not available; starting on the file panels", pluginId);
            return;
        }
        // The plugin opens at the path of its first menu item. The follow-up runs on the EDT and
        // only when the panel actually opened.
        splitPanel.openLeft(pluginId, holder.getMenuItems().getFirst().getPath())
                .thenAccept(opened -> SwingUtilities.invokeLater(() -> {
                    if (!opened) {
                        return;
                    }
                    splitPanel.applyActiveSide(true);
                    refreshFunctionBar();
                    frame.revalidate();
                    frame.repaint();
                }));
    }

    /**
     * Saves window geometry to preferences.
     */
    protected void saveWindowState() {
        // Only the maximized flag is written while maximized. The last normal bounds stay stored
        // so un-maximizing on the next start returns to them.
        boolean maximized = (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0;
        queueWindowSetting("extendedState", maximized);
        if (!maximized) {
            Rectangle bounds = frame.getBounds();
            queueWindowSetting("windowWidth", bounds.width);
            queueWindowSetting("windowHeight", bounds.height);
            queueWindowSetting("windowX", bounds.x);
            queueWindowSetting("windowY", bounds.y);
        }
    }

    /** Settings section of this workspace's window. */
    private String workspaceSection() {
        return workspaceInfo.scopedKey("MainWindow");
    }

    /** Keeps a subscription so that {@link #dispose()} can cancel it. */
    private void trackSubscription(EventBus.ConfigSubscription subscription) {
        disposers.add(subscription::cancel);
    }

    /** Installs a key dispatcher whose removal the workspace owns. */
    private void installKeyDispatcher(KeyboardFocusManager kfm, KeyEventDispatcher dispatcher) {
        kfm.addKeyEventDispatcher(dispatcher);
        disposers.add(() -> kfm.removeKeyEventDispatcher(dispatcher));
    }

    /**
     * Writes a window setting on the next flush, once the window has been still for a moment.
     */
    private void queueWindowSetting(String key, Object value) {
        // After dispose every queued setting is dropped, so late resize or state events cannot
        // write a closed workspace's geometry.
        if (closed) {
            return;
        }
        pendingWindowSettings.put(key, value);
        // Each new value restarts the 500 ms quiet period. A drag therefore writes once, after it
        // ends.
        if (windowSaveTimer != null) {
            windowSaveTimer.restart();
        }
    }

    /**
     * Writes the window settings collected since the last flush.
     *
     * @param synchronously {@code true} to write on the calling thread
     */
    private void flushWindowSettings(boolean synchronously) {
        if (windowSaveTimer != null) {
            windowSaveTimer.stop();
        }
        // The timer is stopped first so a pending flush cannot fire after this one. After dispose
        // nothing is written even if settings are still queued.
        if (pendingWindowSettings.isEmpty() || closed) {
            return;
        }
        // Window geometry belongs to the workspace; the other settings to the shared section.
        var toWorkspace = new LinkedHashMap<String, Object>();
        var toShared = new LinkedHashMap<String, Object>();
        // Keys in windowSettingKeys go to this workspace's section, and everything else, such as
        // fontSize, goes to the shared "MainWindow" section. Insertion order is kept within each
        // group.
        pendingWindowSettings.forEach((key, value) -> (windowSettingKeys.contains(key) ? toWorkspace : toShared).put(key, value));
        // Cleared before the write is started. Settings queued while an asynchronous write runs
        // are kept for the next flush instead of being lost or written twice.
        pendingWindowSettings.clear();
        final Runnable write = () -> {
            try {
                if (!toWorkspace.isEmpty()) {
                    settings.saveSection(workspaceSection(), toWorkspace);
                }
                if (!toShared.isEmpty()) {
                    settings.saveSection("MainWindow", toShared);
                }
            } catch (RuntimeException ex) {
                log.warn("Could not persist window settings: {}", ex.toString());
            }
        };
        if (synchronously) {
            write.run();
        } else {
            Thread.ofVirtual().name("settings-save").start(write);
        }
    }

    private void setCurrentCard(JComponent card) {
        this.currentCard = card;
    }

    private JMenuBar buildMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        // Left menu - navigation for the left file panel.
        leftMenu = new JMenu(Messages.getMessage("main.menu.left"));
        leftMenu.setMnemonic(KeyEvent.VK_L);
        leftMenu.add(createMenuItem(Messages.getMessage("main.menu.change.location"), "hard-drive",
                PanelSwitchKeys.primaryKeyStroke(PanelSwitchKeys.PanelSide.LEFT),
                e -> eventBus.emit("show.change.drive.popup.left.event")));
        menuBar.add(leftMenu);

        // Options menu
        JMenu optionsMenu = new JMenu(Messages.getMessage("main.menu.options"));
        optionsMenu.setMnemonic(KeyEvent.VK_O);
        optionsMenu.add(createMenuItem(Messages.getMessage("main.menu.panel.console"), "terminal",
                KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK),
                e -> togglePanelConsole()));
        optionsMenu.add(createMenuItem(Messages.getMessage("main.menu.system.console"), "terminal",
                KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK),
                e -> openSystemConsole()));
        if (Platform.isWindows()) {
            optionsMenu.add(createMenuItem(Messages.getMessage("main.menu.open.powershell"), "terminal", null,
                    e -> openPowerShell(false)));
            optionsMenu.add(createMenuItem(Messages.getMessage("main.menu.open.admin.powershell"), "terminal", null,
                    e -> openPowerShell(true)));
        }
        menuBar.add(optionsMenu);

        // Configs menu - appearance, settings, and file transfer.
        JMenu configsMenu = new JMenu(Messages.getMessage("main.menu.configs"));
        configsMenu.setMnemonic(KeyEvent.VK_N);
        configsMenu.add(createMenuItem(Messages.getMessage("main.menu.themes"), "palette",
                KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK),
                e -> openThemes()));
        configsMenu.add(createMenuItem(Messages.getMessage("main.menu.settings"), "settings",
                KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK),
                e -> openSettings()));
        // Connections, export and import are handled by plugins; the menu only raises the event.
        configsMenu.add(createMenuItem(Messages.getMessage("main.menu.connections"), "server", null,
                e -> openConnections()));
        configsMenu.add(createMenuItem(Messages.getMessage("main.menu.export"), "upload", null,
                e -> emitWithOwner("commander.transfer.export")));
        configsMenu.add(createMenuItem(Messages.getMessage("main.menu.import"), "download", null,
                e -> emitWithOwner("commander.transfer.import")));
        configsMenu.add(createMenuItem(Messages.getMessage("main.menu.sound.library"), null, null,
                e -> openSoundLibrary()));
        configsMenu.addSeparator();
        configsMenu.add(createMenuItem(Messages.getMessage("main.menu.plugin.management"), "puzzle",
                KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
                e -> openPluginManagement()));
        menuBar.add(configsMenu);

        // Workspaces menu, built from the manager.
        workspaceMenu = new WorkspaceMenu(workspaceManager, workspaceInfo, this::getFrame);
        menuBar.add(workspaceMenu.getMenu());

        // Right menu mirrors the left menu.
        rightMenu = new JMenu(Messages.getMessage("main.menu.right"));
        rightMenu.setMnemonic(KeyEvent.VK_R);
        rightMenu.add(createMenuItem(Messages.getMessage("main.menu.change.location"), "hard-drive",
                PanelSwitchKeys.primaryKeyStroke(PanelSwitchKeys.PanelSide.RIGHT),
                e -> eventBus.emit("show.change.drive.popup.right.event")));
        menuBar.add(rightMenu);

        // Help menu
        JMenu helpMenu = new JMenu(Messages.getMessage("main.menu.help"));
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.add(createMenuItem(Messages.getMessage("main.menu.documentation"), "book-open", null,
                e -> openUrl("https://filemanager.example/docs", Messages.getMessage("main.menu.help"))));
        helpMenu.addSeparator();
        helpMenu.add(createMenuItem(Messages.getMessage("main.menu.panel.information"), "database", null,
                e -> showDriveInformation()));
        helpMenu.add(createMenuItem(Messages.getMessage("main.menu.computer.information"), "cpu", null,
                e -> openComputerInfo()));
        helpMenu.addSeparator();
        helpMenu.add(createMenuItem(Messages.getMessage("main.menu.submit.feedback"), "message-square", null,
                e -> openFeedback()));
        helpMenu.add(createMenuItem(Messages.getMessage("main.menu.view.logs"), "scroll-text", null,
                e -> openLogs()));
        checkUpdatesItem = createMenuItem(Messages.getMessage("main.menu.check.updates"), "refresh-cw", null,
                e -> checkForUpdates());
        helpMenu.add(checkUpdatesItem);
        helpMenu.addSeparator();
        helpMenu.add(createMenuItem(Messages.getMessage("main.menu.about"), "info", null,
                e -> openAbout()));
        menuBar.add(helpMenu);

        // Push the status indicators to the far right of the menu bar.
        menuBar.add(Box.createHorizontalGlue());
        // The unverified-plugin badge opens Plugin Management on click.
        pluginIndicator = new UnverifiedLabel();
        pluginIndicator.setOnClick(this::openPluginManagement);
        menuBar.add(pluginIndicator);
        menuBar.add(Box.createHorizontalStrut(12));
        refreshPluginIndicator();
        memoryIndicator = new MemoryIndicator();
        memoryIndicatorGap = Box.createHorizontalStrut(10);
        menuBar.add(memoryIndicator);
        menuBar.add(memoryIndicatorGap);
        cpuIndicator = new CpuIndicator();
        cpuIndicatorGap = Box.createHorizontalStrut(12);
        menuBar.add(cpuIndicator);
        menuBar.add(cpuIndicatorGap);
        updateProgress = new UpdateProgressBar();
        menuBar.add(updateProgress);
        menuBar.add(Box.createHorizontalStrut(8));

        Consumer<DownloadProgress> updateProgressListener =
                progress -> SwingUtilities.invokeLater(() -> showUpdateProgress(progress));
        updateChecker.addProgressListener(updateProgressListener);
        disposers.add(() -> updateChecker.removeProgressListener(updateProgressListener));
        connectivityIndicator = new NetworkIndicator();
        connectivityIndicator.setLastCheckedSupplier(connectivity::lastCheckedAt);
        connectivityGap = Box.createHorizontalStrut(10);
        menuBar.add(connectivityIndicator);
        menuBar.add(connectivityGap);
        Consumer<Boolean> connectivityListener =
                online -> SwingUtilities.invokeLater(() -> connectivityIndicator.setOnline(online));
        connectivity.addOnlineListener(connectivityListener);
        disposers.add(() -> connectivity.removeOnlineListener(connectivityListener));

        refreshIndicatorVisibility();

        return menuBar;
    }

    /** Asks whichever plugin manages connection profiles to show its dialog. */
    private void openConnections() {
        // Map.of rejects null values, so the owner entry is left out until the frame exists.
        final Map<String, Object> payload = frame == null ? Map.of() : Map.of("owner", frame);
        eventBus.emit(this, "commander.connections.manage", payload);
    }

    /** Emits the named event, telling the handler which window may parent its dialogs. */
    private void emitWithOwner(String eventType) {
        final Map<String, Object> payload = frame == null ? Map.of() : Map.of("owner", frame);
        eventBus.emit(this, eventType, payload);
    }

    /** Asks whichever plugin keeps sound files to show its library. */
    private void openSoundLibrary() {
        final Map<String, Object> payload = frame == null ? Map.of() : Map.of("owner", frame);
        eventBus.emit(this, "commander.sound.manage", payload);
    }

    private void refreshIndicatorVisibility() {
        boolean memoryVisible = settings.getOrDefault("MainWindow", "showMemoryUsage", true);
        boolean cpuVisible = settings.getOrDefault("MainWindow", "showCpuLoad", true);
        boolean connectivityVisible = connectivity.isIndicatorVisible();

        if (memoryIndicator != null) {
            memoryIndicator.setVisible(memoryVisible);
            memoryIndicatorGap.setVisible(memoryVisible);
        }
        if (cpuIndicator != null) {
            cpuIndicator.setVisible(cpuVisible);
            cpuIndicatorGap.setVisible(cpuVisible);
        }
        if (connectivityIndicator != null) {
            connectivityIndicator.setVisible(connectivityVisible);
            connectivityGap.setVisible(connectivityVisible);
        }
        if (frame != null && frame.getJMenuBar() != null) {
            frame.getJMenuBar().revalidate();
            frame.getJMenuBar().repaint();
        }
    }

    /**
     * Whether a {@code main.window.title} request should change anything: always while no
     * fullscreen screen exists, otherwise only when it does not come from a file panel controller.
     */
    static boolean isNotFilePanelScreen(Object sender, boolean fullscreenOpen) {
        // A title from a file panel controller is ignored only while a fullscreen screen exists.
        // Every other sender, and every sender while no screen exists, may set the title.
        return !fullscreenOpen || !(sender instanceof FilePanelController);
    }

    /**
     * Shows the requested title, with the workspace name appended when more than one workspace is
     * open, and records what was asked for so the suffix can be recomposed later.
     */
    private void setWindowTitle(String title) {
        windowTitle = title;
        if (frame != null) {
            // Locked workspaces always show the bare title.
            frame.setTitle(workspaceInfo.isLocked() ? title
                    : composeTitle(title, workspaceInfo.getName(), workspaceManager.countUserWorkspaces()));
        }
    }

    /** The title with the workspace name appended, or the title alone with fewer than two workspaces. */
    static String composeTitle(String title, String workspaceName, int workspaceCount) {
        // composeTitle("Commander", "Work", 2) gives "Commander - Work". With a count of 1, or a
        // null or blank name, the title is returned unchanged.
        return workspaceCount > 1 && workspaceName != null && !workspaceName.isBlank()
                ? title + " - " + workspaceName
                : title;
    }

    @Override
    public void refreshTitle() {
        // Re-applies the last requested title so the workspace suffix follows changes in the
        // number of workspaces or the name.
        setWindowTitle(windowTitle == null ? defaultTitle() : windowTitle);
    }

    /** Version-bearing default title. */
    private String defaultTitle() {
        return "Brivezo Commander (" + appInfo.displayVersion() + ")";
    }

    /** Applies the fixed-title preference. */
    private void setFixedTitle(boolean fixed) {
        fixedWindowTitle = fixed;
        if (frame == null) {
            return;
        }
        if (fixed) {
            setWindowTitle(defaultTitle());
        } else {
            FilePanel activePanel = splitPanel.activePanel();
            // With the title no longer fixed, the active panel's controller re-sends its own
            // title. While a fullscreen plugin is open the current title is kept until the plugin
            // sends one.
            if (fullscreenPlugin == null && activePanel != null) {
                activePanel.controller().updateWindowTitle();
            }
        }
    }

    /**
     * Opens the first enabled top-level menu without dispatching an action.
     */
    static boolean selectFirstMenu(JMenuBar menuBar) {
        if (menuBar == null) return false;
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            if (menu != null && menu.isEnabled() && menu.isVisible()) {
                // Selecting the path up to the popup opens the menu without activating any item.
                // Menus hidden by showCard are skipped.
                MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[]{menuBar, menu, menu.getPopupMenu()});
                return true;
            }
        }
        return false;
    }

    /** Opens the feedback form in the browser. */
    private void openFeedback() {
        analytics.recordEvent(Event.FEEDBACK_OPENED);
        openUrl("https://filemanager.example/feedback.html",
                Messages.getMessage("main.feedback.title"));
    }

    /**
     * Opens the log directory. Runs off the EDT.
     */
    private void openLogs() {
        Thread.ofVirtual().name("open-logs").start(() -> {
            try {
                logs.openLogDirectory();
            } catch (Exception ex) {
                log.warn("Could not open the log directory: {}", ex.getMessage());
                SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(frame,
                                Messages.formatMessage("main.logs.open.failed",
                                        String.valueOf(LogDirectoryOpener.logDirectory())),
                                Messages.getMessage("main.menu.view.logs"),
                                JOptionPane.WARNING_MESSAGE));
            }
        });
    }

    /** Shows or hides the unverified-plugin badge from the current registry state. */
    private void refreshPluginIndicator() {
        if (pluginIndicator != null) {
            pluginIndicator.showUnverified(pluginRegistry.unverifiedPluginNames());
        }
    }

    private void openPluginManagement() {
        analytics.recordEvent(Event.PLUGIN_MANAGEMENT_OPENED);
        pluginManagerDialog.showDialog(frame);
    }

    private void openComputerInfo() {
        analytics.recordEvent(Event.COMPUTER_INFORMATION_OPENED);
        computerInfoDialog.showSystemInfo(frame);
    }

    private void openThemes() {
        analytics.recordEvent(Event.THEMES_OPENED);
        themesDialog.show(frame);
    }

    private void openSettings() {
        analytics.recordEvent(Event.SETTINGS_OPENED);
        settingsDialog.show(frame);
    }

    private void openAbout() {
        analytics.recordEvent(Event.ABOUT_OPENED);
        aboutDialog.showAbout(frame);
    }

    /**
     * Asks for the license agreement when it requires acceptance. Declining shuts the
     * application down.
     *
     * @return whether the application may continue
     */
    private boolean confirmLicense() {
        final Eula eula = license.currentEula();
        if (!license.requiresAcceptance(eula)) {
            return true;
        }
        if (licenseDialog.acceptEula(frame, eula)) {
            license.recordAcceptance(eula);
            return true;
        }
        log.info("Licence agreement declined; shutting down");
        exitApplication();
        return false;
    }

    /**
     * Mirrors an update download's progress into the menu bar.
     */
    private void showUpdateProgress(DownloadProgress progress) {
        updateProgress.showDownloadStatus(progress);
        if (progress != null && progress.isActive()) {
            final String version = progress.version().toString();
            final String label = progress.hasPercent()
                    ? Messages.formatMessage("main.update.downloading.percent", version, String.valueOf(progress.percent()))
                    : Messages.formatMessage("main.update.downloading", version);
            checkUpdatesItem.setText(label);
            // No new check while a download is running.
            checkUpdatesItem.setEnabled(false);
        } else {
            checkUpdatesItem.setText(Messages.getMessage("main.menu.check.updates"));
            checkUpdatesItem.setEnabled(true);
        }
    }

    private void checkForUpdates() {
        analytics.recordEvent(Event.UPDATE_CHECK_REQUESTED);
        updateChecker.checkForUpdateAsync().whenComplete((result, error) ->
                SwingUtilities.invokeLater(() -> {
                    if (error != null) {
                        log.warn("Update check failed", error);
                        showUpdateMessage(
                                Messages.formatMessage("main.update.check.failed", String.valueOf(error.getMessage())),
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    handleUpdateStatus(result);
                }));
    }

    private void handleUpdateStatus(UpdateCheckResult result) {
        switch (result.status()) {
            case UPDATE_AVAILABLE -> handleUpdateAvailable(result.availableUpdate());
            case UP_TO_DATE -> showUpdateMessage(
                    Messages.formatMessage("main.update.latest", appInfo.displayVersion()),
                    JOptionPane.INFORMATION_MESSAGE);
            case IN_PROGRESS -> showUpdateMessage(
                    Messages.getMessage("main.update.in.progress"),
                    JOptionPane.INFORMATION_MESSAGE);
            case FAILED -> showUpdateMessage(
                    Messages.formatMessage("main.update.check.failed", String.valueOf(result.failure())),
                    JOptionPane.ERROR_MESSAGE);
            default -> {
            }
        }
    }

    /**
     * Tells the user about an available update, and whether it has already been downloaded.
     */
    private void handleUpdateAvailable(AvailableUpdate update) {
        String message = Messages.formatMessage("main.update.available", update.getVersion().toString(), appInfo.displayVersion()) + "\n\n";
        if (update.isDownloaded()) {
            updateNotifier.markCommanderAnnounced(update.getVersion());
            showUpdateMessage(message + Messages.getMessage("main.update.downloaded"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        message += update.getDownloadError() == null
                ? Messages.getMessage("main.update.not.downloaded")
                : Messages.formatMessage("main.update.download.failed", String.valueOf(update.getDownloadError()));
        showUpdateMessage(message, JOptionPane.WARNING_MESSAGE);
    }

    private void showUpdateMessage(String message, int messageType) {
        JOptionPane.showMessageDialog(frame, message, Messages.getMessage("main.menu.check.updates"), messageType);
    }

    private void openUrl(String url, String title) {
        try {
            // Thrown into the catch below so an unsupported desktop shows the same error dialog as
            // a failed browse.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new UnsupportedOperationException("Desktop browsing is not supported");
            }
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception ex) {
            log.warn("Could not open URL {}: {}", url, ex.toString());
            JOptionPane.showMessageDialog(frame,
                    Messages.formatMessage("main.url.open.failed", url),
                    title,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private JMenuItem createMenuItem(String text, String iconName, KeyStroke accelerator, ActionListener listener) {
        JMenuItem item = new JMenuItem(text);
        if (iconName != null) {
            item.setIcon(createMenuIcon(iconName));
        }
        item.setAccelerator(accelerator);
        item.addActionListener(listener);
        return item;
    }

    private static FlatSVGIcon createMenuIcon(String iconName) {
        FlatSVGIcon icon = new FlatSVGIcon("icons/" + iconName + ".svg", 16, 16);
        // The filter replaces every colour of the SVG with MenuItem.foreground, read when painted,
        // so the icons follow theme changes.
        icon.setColorFilter(new FlatSVGIcon.ColorFilter(color -> javax.swing.UIManager.getColor("MenuItem.foreground")));
        return icon;
    }

    /**
     * Creates the KeyEventDispatcher that tracks modifier states and handles the
     * window's keyboard shortcuts, regardless of which component has focus.
     */
    private KeyEventDispatcher createKeyDispatcher() {
        return e -> {
            // Swallow the 'g' typed by the go-to-folder chord.
            if (goToFolderPending && e.getID() == KeyEvent.KEY_TYPED) {
                goToFolderPending = false;
                if (Character.toLowerCase(e.getKeyChar()) == 'g') {
                    e.consume();
                    return true;
                }
            }
            // Recorded before the active-window check, so a press also counts while another window
            // is active. The handled path further down zeroes it again, so only a press the
            // dispatcher did not act on can turn a later window close into a quit.
            if (KeyBindings.isCloseF4Shortcut(e)) {
                lastAltF4Nanos = System.nanoTime();
            }
            // Key dispatchers are registered with the JVM-wide focus manager, so every open
            // workspace window sees every key. This check keeps all shortcuts below to the window
            // that is active. Only the go-to-folder swallow and the Alt+F4 timestamp above act for
            // any window.
            if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() != frame) {
                return false;
            }
            updateModifiers(e);
            // An open workspace switcher owns every key until it closes.
            if (workspaceSwitcher.isActive()) {
                return workspaceSwitcher.handleKey(e);
            }
            if (handleWorkspaceKey(e)) {
                return true;
            }
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && e.getKeyCode() == KeyEvent.VK_O
                    && e.isControlDown() && !e.isAltDown() && !e.isShiftDown()) {
                // Without the file panels on show, Ctrl+O is not consumed and falls through the
                // remaining checks.
                if (isSplitPanelShowing(splitPanel)) {
                    return togglePanelConsole();
                }
            }
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && e.getKeyCode() == KeyEvent.VK_T
                    && e.isControlDown() && e.isShiftDown() && !e.isAltDown()) {
                return openSystemConsole();
            }
            // Keys below are left to the focused component inside the panels.
            if (isFocusInPanel()) {
                return false;
            }
            if (ShiftAltGMatcher.matchesAltShiftG(e) && isSplitPanelShowing(splitPanel)) {
                goToFolderPending = true;
                if (!splitPanel.runPanelAction("filepanel.goto.folder")) {
                    log.debug("No focused file panel to take the go-to-folder shortcut");
                }
                return true;
            }
            // Ctrl+L: show the active panel's drive information tab.
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && e.isControlDown() && !e.isAltDown() && !e.isShiftDown()
                    && e.getKeyCode() == KeyEvent.VK_L) {
                if (isSplitPanelShowing(splitPanel)) {
                    showDriveInformation();
                    return true;
                }
            }
            if (PanelSwitchKeys.matches(e, PanelSwitchKeys.PanelSide.LEFT) && isSplitPanelShowing(splitPanel)) {
                eventBus.emit("show.change.drive.popup.left.event");
                return true;
            }
            if (PanelSwitchKeys.matches(e, PanelSwitchKeys.PanelSide.RIGHT) && isSplitPanelShowing(splitPanel)) {
                eventBus.emit("show.change.drive.popup.right.event");
                return true;
            }
            // F10 is tested before the general F1 to F12 range so it quits instead of going to the
            // function key bar.
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && !e.isAltDown() && !e.isControlDown() && !e.isShiftDown()
                    && e.getKeyCode() == KeyEvent.VK_F10) {
                requestExit();
                return true;
            }
            // Unmodified function keys are always consumed, even when no item is bound to them.
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && !e.isAltDown() && !e.isControlDown() && !e.isShiftDown()
                    && e.getKeyCode() >= KeyEvent.VK_F1
                    && e.getKeyCode() <= KeyEvent.VK_F12) {
                // VK_F1 to VK_F12 are consecutive codes, so F5 gives 5.
                int functionKeyNumber = e.getKeyCode() - KeyEvent.VK_F1 + 1;
                functionKeyBar.dispatchKey(functionKeyNumber,
                        functionKeyBar.findMenuResource(functionKeyNumber, false, false, false));
                return true;
            }
            if (KeyBindings.isCloseF4Shortcut(e)) {
                // A handled press is not a stray one.
                lastAltF4Nanos = 0;
                requestExit();
                return true;
            }
            if (KeyBindings.isCloseShortcut(e)) {
                requestClose();
                return true;
            }
            if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ENTER && e.isAltDown()) {
                toggleMaximize();
                return true;
            }
            // Cmd+Shift+F1..F12 stands in for Ctrl+F1..F12.
            if (MetaFunctionKeyMatcher.matchesFunctionKey(e) && isSplitPanelShowing(splitPanel)) {
                int functionKeyNumber = e.getKeyCode() - KeyEvent.VK_F1 + 1;
                BrivezoMenuResource item = functionKeyBar.findMenuResource(functionKeyNumber, false, true, false);
                if (item != null) {
                    functionKeyBar.dispatchKey(functionKeyNumber, item);
                } else {
                    log.debug("No plugin item bound to Ctrl+F{}, which Cmd+Shift+F{} stands in for",
                            functionKeyNumber, functionKeyNumber);
                }
                return true;
            }
            // Alt/Shift+F1..F12 pick the plugin item bound to the matching modifier; without one
            // the keystroke is left unhandled.
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && (e.isAltDown() || e.isShiftDown()) && !e.isControlDown()
                    && e.getKeyCode() >= KeyEvent.VK_F1 && e.getKeyCode() <= KeyEvent.VK_F12) {
                if (isSplitPanelShowing(splitPanel)) {
                    int functionKeyNumber = e.getKeyCode() - KeyEvent.VK_F1 + 1;
                    BrivezoMenuResource item = functionKeyBar.findMenuResource(
                            functionKeyNumber, e.isShiftDown(), false, e.isAltDown());
                    if (item != null) {
                        functionKeyBar.dispatchKey(functionKeyNumber, item);
                        return true;
                    }
                    log.debug("No plugin item bound to {}{}F{}; leaving the keystroke unhandled",
                            e.isShiftDown() ? "Shift+" : "", e.isAltDown() ? "Alt+" : "", functionKeyNumber);
                }
            }
            if (ModifiedFunctionKeyMatcher.matchesFunctionKey(e) && isSplitPanelShowing(splitPanel)) {
                int functionKeyNumber = e.getKeyCode() - KeyEvent.VK_F1 + 1;
                // Looked up with the Alt flag alone.
                BrivezoMenuResource item = functionKeyBar.findMenuResource(functionKeyNumber, false, false, true);
                if (item != null) {
                    functionKeyBar.dispatchKey(functionKeyNumber, item);
                    return true;
                }
            }
            // Ctrl+F1..F12 flashes the key when a Ctrl-modified plugin item is bound to it; the
            // keystroke itself is not consumed.
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && e.isControlDown() && !e.isAltDown() && !e.isShiftDown()
                    && e.getKeyCode() >= KeyEvent.VK_F1 && e.getKeyCode() <= KeyEvent.VK_F12) {
                if (isSplitPanelShowing(splitPanel)) {
                    int functionKeyNumber = e.getKeyCode() - KeyEvent.VK_F1 + 1;
                    if (functionKeyBar.findMenuResource(functionKeyNumber, false, true, false) != null) {
                        functionKeyBar.flashButton(functionKeyNumber);
                    }
                }
            }
            // Ctrl+Left arrow focuses the left file panel.
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && isSplitPanelShowing(splitPanel)
                    && e.isControlDown() && !e.isAltDown()
                    && e.getKeyCode() == KeyEvent.VK_LEFT) {
                splitPanel.focusLeft();
                return true;
            }
            // Ctrl+Right arrow focuses the right file panel.
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && isSplitPanelShowing(splitPanel)
                    && e.isControlDown() && !e.isAltDown()
                    && e.getKeyCode() == KeyEvent.VK_RIGHT) {
                splitPanel.focusRight();
                return true;
            }

            // VK_EQUALS covers Ctrl+= on layouts where + needs Shift; Shift is therefore not
            // excluded. The size is clamped to 8 to 32 points.
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && e.isControlDown() && !e.isAltDown()
                    && (e.getKeyCode() == KeyEvent.VK_EQUALS
                    || e.getKeyCode() == KeyEvent.VK_PLUS
                    || e.getKeyCode() == KeyEvent.VK_ADD)) {
                setFontSize(Math.min(fontSize + 1, 32));
                return true;
            }
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && e.isControlDown() && !e.isAltDown()
                    && (e.getKeyCode() == KeyEvent.VK_MINUS
                    || e.getKeyCode() == KeyEvent.VK_SUBTRACT)) {
                setFontSize(Math.max(fontSize - 1, 8));
                return true;
            }
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && e.isControlDown() && !e.isAltDown()
                    && e.getKeyCode() == KeyEvent.VK_0) {
                setFontSize(FontSettings.DEFAULT_SIZE);
                return true;
            }
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && e.isControlDown() && !e.isAltDown() && !e.isShiftDown()
                    && e.getKeyCode() == KeyEvent.VK_R
                    && isSplitPanelShowing(splitPanel)) {
                return splitPanel.refreshActive();
            }
            // Shift+Tab is included because Shift is not excluded. Alt and Ctrl combinations are
            // left to other handlers.
            if (e.getID() == KeyEvent.KEY_PRESSED
                    && e.getKeyCode() == KeyEvent.VK_TAB
                    && !e.isAltDown() && !e.isControlDown()
                    && isSplitPanelShowing(splitPanel)) {
                return handleTab();
            }
            return false;
        };
    }

    /**
     * Handles the workspace shortcuts: activating a workspace by index, moving to the next or
     * previous workspace, and moving the active workspace itself.
     *
     * @return {@code true} when {@code event} was a workspace shortcut
     */
    private boolean handleWorkspaceKey(KeyEvent event) {
        // A negative value means the event is not a workspace digit shortcut.
        final int digit = KeyBindings.digitIndexOf(event);
        if (digit >= 0) {
            workspaceManager.activateIndex(digit);
            return true;
        }
        if (KeyBindings.isNextWorkspaceShortcut(event)) {
            // Without the switcher the keyboard simply picks the next workspace.
            if (!workspaceSwitcher.open(frame, event, 1)) {
                workspaceManager.nextWorkspace();
            }
            return true;
        }
        if (KeyBindings.isPreviousWorkspaceShortcut(event)) {
            if (!workspaceSwitcher.open(frame, event, -1)) {
                workspaceManager.previousWorkspace();
            }
            return true;
        }
        if (KeyBindings.isShiftNextWorkspaceShortcut(event)) {
            workspaceManager.moveActiveWorkspace(1);
            return true;
        }
        if (KeyBindings.isShiftPreviousWorkspaceShortcut(event)) {
            workspaceManager.moveActiveWorkspace(-1);
            return true;
        }
        return false;
    }

    /**
     * Wraps the screenshot handler so that it only runs for the screenshot chord and when enabled.
     */
    static KeyEventDispatcher guardedDispatcher(BooleanSupplier enabled, BooleanSupplier action) {
        // The chord is tested first, so the enabled supplier is only consulted for
        // Ctrl+Shift+Alt+S. Returning false lets every other key continue to the next dispatcher.
        return event -> isScreenshotChord(event) && enabled.getAsBoolean() && action.getAsBoolean();
    }

    /** Whether the event is a Ctrl+Shift+Alt+S press. */
    static boolean isScreenshotChord(KeyEvent event) {
        return event.getID() == KeyEvent.KEY_PRESSED
                && event.getKeyCode() == KeyEvent.VK_S
                && event.isControlDown()
                && event.isShiftDown()
                && event.isAltDown();
    }

    private void showCard(String cardName) {
        cardLayout.show(cardPanel, cardName);
        // currentCard is what isSplitPanelShowing and refreshFullscreenBar compare by identity, so
        // it must follow every card switch.
        if (cardName.equals("SplitPanel")) {
            currentCard = splitPanel.asComponent();
        } else if (cardName.equals("FullScreenPanel")) {
            currentCard = fullscreenPanel;
        } else if (cardName.equals("RestoringPanel")) {
            currentCard = restoringPanel;
        }
        // The left/right menus are only shown with the file panels.
        boolean splitVisible = cardName.equals("SplitPanel");
        if (leftMenu != null) leftMenu.setVisible(splitVisible);
        if (rightMenu != null) rightMenu.setVisible(splitVisible);
    }

    private boolean isSplitPanelShowing(SplitPanel view) {
        return currentCard == view.asComponent();
    }

    private boolean handleTab() {
        // Tab moves the focus between the two panels.
        if (!splitPanel.cycleFocus()) return false;
        refreshFunctionBar();
        return true;
    }

    private boolean isFocusInPanel() {
        Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return isSplitPanelShowing(splitPanel) && splitPanel.containsFocus(focus);
    }

    /** Toggles the focused file panel between its file table and console display. */
    private boolean togglePanelConsole() {
        if (!isSplitPanelShowing(splitPanel)) return false;
        FilePanel panel = splitPanel.activePanel();
        if (panel == null) return false;
        panel.toggleConsole();
        analytics.recordEvent(Event.PANEL_CONSOLE_TOGGLED);
        return true;
    }

    /** Opens the active file-panel location in the operating system's terminal. */
    private boolean openSystemConsole() {
        launchConsole("a system console", Messages.getMessage("main.console.system.title"),
                "main.console.system.failed", terminalLauncher::openTerminal);
        return true;
    }

    /** Opens a PowerShell console in the active panel, elevated when {@code admin} is set. */
    private void openPowerShell(boolean admin) {
        launchConsole(admin ? "an admin PowerShell" : "PowerShell",
                Messages.getMessage(admin ? "main.menu.open.admin.powershell" : "main.menu.open.powershell"),
                admin ? "main.console.admin.powershell.failed" : "main.console.powershell.failed",
                path -> terminalLauncher.openPowerShell(path, admin));
    }

    private void launchConsole(String name, String title, String failureKey, ConsoleOpener opener) {
        analytics.recordEvent(Event.SYSTEM_CONSOLE_OPENED);
        FilePanel panel = splitPanel.activePanel();
        // Without an active panel the console opens in the user's home directory, or in "." when
        // that property is absent.
        Path start = panel != null ? panel.currentPath()
                : Path.of(System.getProperty("user.home", "."));
        Thread.ofVirtual().name("system-console-open").start(() -> {
            try {
                opener.open(start);
            } catch (Exception ex) {
                log.error("Failed to open {} in {}", name, start, ex);
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                        frame, Messages.formatMessage(failureKey, String.valueOf(ex.getMessage())),
                        title, JOptionPane.ERROR_MESSAGE));
            }
        });
    }

    /** Opens a console in the given directory. */
    private interface ConsoleOpener {
        void open(Path path);
    }

    /**
     * Restores the window to a 16:9 size on the current display, then captures it once Swing
     * has processed the resize.
     */
    private boolean prepareScreenshotWindow() {
        // The guarded dispatcher already checks this; the method still refuses on its own when
        // developer mode is off.
        if (!settings.isDeveloperModeOn()) {
            return false;
        }
        // Leaving the maximized state first lets the new bounds take effect. They are applied one
        // EDT turn later, and the capture runs one turn after that, once the resize has been
        // validated and repainted.
        frame.setExtendedState(Frame.NORMAL);
        SwingUtilities.invokeLater(() -> {
            java.awt.GraphicsConfiguration configuration = frame.getGraphicsConfiguration();
            Rectangle display = configuration.getBounds();
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
            frame.setBounds(computeScreenshotBounds(display, insets));
            frame.validate();
            frame.repaint();
            SwingUtilities.invokeLater(() -> saveScreenshot(frame.getBounds()));
        });
        return true;
    }

    private void saveScreenshot(Rectangle bounds) {
        Thread.ofVirtual().name("application-screenshot").start(() -> {
            try {
                Path saved = screenshots.capture(bounds);
                log.info("Application screenshot saved to {}", saved);
            } catch (Exception ex) {
                log.error("Failed to capture the application screenshot", ex);
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
                        frame,
                        Messages.formatMessage("main.screenshot.failed", String.valueOf(ex.getMessage())),
                        Messages.getMessage("main.screenshot.title"),
                        JOptionPane.ERROR_MESSAGE));
            }
        });
    }

    /**
     * Returns the largest centred 16:9 bounds, at most 1600x900, that fit the display's usable area.
     */
    static Rectangle computeScreenshotBounds(Rectangle displayBounds, Insets screenInsets) {
        if (displayBounds == null || screenInsets == null) {
            throw new IllegalArgumentException("Display bounds and screen insets are required.");
        }
        final int usableX = displayBounds.x + screenInsets.left;
        final int usableY = displayBounds.y + screenInsets.top;
        final int usableWidth = displayBounds.width - screenInsets.left - screenInsets.right;
        final int usableHeight = displayBounds.height - screenInsets.top - screenInsets.bottom;
        // The scale is the pixel size of one 16:9 unit, capped at 100 so the result never exceeds
        // 1600x900. Integer division rounds down. For a 1920x1080 display with a 40 px bottom
        // inset the usable area is 1920x1040, giving min(100, 120, 115) = 100. That yields
        // 1600x900 at offset (160, 70). For 1366x768 with the same inset it is min(100, 85, 80) =
        // 80, giving 1280x720 at offset (43, 4).
        final int scale = Math.min(Math.min(100, 100), Math.min(usableWidth / 16, usableHeight / 9));
        // Zero when the usable area is narrower than 16 px or shorter than 9 px. Negative when the
        // insets exceed the display.
        if (scale <= 0) {
            throw new IllegalArgumentException("The current display has no usable area for a screenshot.");
        }
        final int width = scale * 16;
        final int height = scale * 9;
        return new Rectangle(usableX + (usableWidth - width) / 2,
                usableY + (usableHeight - height) / 2,
                width,
                height);
    }

    /** Opens the drive/directory information tab in the active file panel. */
    private boolean showDriveInformation() {
        if (!isSplitPanelShowing(splitPanel)) return false;
        FilePanel panel = splitPanel.activePanel();
        if (panel == null) return false;
        FilePanelController controller = panel.controller();
        controller.runPluginAction(splitPanel.otherWrapper(), "show.drive.information",
                new HashMap<>(), null);
        return true;
    }

    /**
     * Updates shift/ctrl/alt/meta state from KeyEvent modifiers and refreshes
     * labels only when modifier state changes.
     */
    private void updateModifiers(KeyEvent e) {
        boolean prevShift = shiftHeld;
        boolean prevCtrl = ctrlHeld;
        boolean prevAlt = altHeld;
        boolean prevMeta = metaHeld;

        int mods = e.getModifiersEx();
        shiftHeld = (mods & InputEvent.SHIFT_DOWN_MASK) != 0;
        ctrlHeld = (mods & InputEvent.CTRL_DOWN_MASK) != 0;
        altHeld = (mods & InputEvent.ALT_DOWN_MASK) != 0;
        // The Command key is only tracked on macOS. On other platforms meta never affects the
        // labels.
        metaHeld = Platform.isMac() && (mods & InputEvent.META_DOWN_MASK) != 0;

        if (prevShift != shiftHeld || prevCtrl != ctrlHeld || prevAlt != altHeld || prevMeta != metaHeld) {
            refreshFunctionBar();
        }
    }

    /**
     * Resets all modifier states, typically when the main window loses focus.
     */
    private void clearModifiers() {
        shiftHeld = false;
        ctrlHeld = false;
        altHeld = false;
        metaHeld = false;
        refreshFunctionBar();
    }

    /**
     * Re-seeds modifier states from the currently dispatched input event.
     * This clears stale state if focus changed and listeners missed a key-release.
     */
    private void readModifiersFromEvent() {
        // While another window is active every modifier is cleared. Otherwise the state is only
        // replaced when the event being dispatched is an input event, and it keeps its previous
        // value for any other event.
        if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() != frame) {
            shiftHeld = false;
            ctrlHeld = false;
            altHeld = false;
            metaHeld = false;
            return;
        }
        java.awt.AWTEvent currentEvent = java.awt.EventQueue.getCurrentEvent();
        if (currentEvent instanceof InputEvent ev) {
            int mods = ev.getModifiersEx();
            shiftHeld = (mods & InputEvent.SHIFT_DOWN_MASK) != 0;
            ctrlHeld = (mods & InputEvent.CTRL_DOWN_MASK) != 0;
            altHeld = (mods & InputEvent.ALT_DOWN_MASK) != 0;
            metaHeld = Platform.isMac() && (mods & InputEvent.META_DOWN_MASK) != 0;
        }
    }

    /** Whether the Shift labels apply; never while the Command combination is held. */
    private boolean hasShiftModifier() {
        // Shift and Ctrl labels are mutually exclusive with the Command combination. While it is
        // held the Ctrl labels are shown and the Shift labels are not.
        return !hasMetaModifier() && ModifiedFunctionKeyMatcher.shiftOnly(shiftHeld, ctrlHeld, altHeld);
    }

    /** Whether the Ctrl labels apply; macOS Command counts as well. */
    private boolean hasCtrlModifier() {
        return hasMetaModifier() || ModifiedFunctionKeyMatcher.controlOnly(shiftHeld, ctrlHeld, altHeld);
    }

    /** Whether the Alt labels apply. */
    private boolean hasAltModifier() {
        return ModifiedFunctionKeyMatcher.altOrShiftControl(shiftHeld, ctrlHeld, altHeld);
    }

    /** Whether the macOS Command combination is held. */
    private boolean hasMetaModifier() {
        return MetaFunctionKeyMatcher.shiftMetaOnly(shiftHeld, ctrlHeld, altHeld, metaHeld);
    }

    /**
     * Rebuilds function key labels from the currently active panel plugin using
     * current modifier state. This is called after modifier/selection updates.
     */
    private void refreshFunctionBar() {
        // Re-read first so labels never reflect a modifier whose release was missed while focus
        // was elsewhere.
        readModifiersFromEvent();

        if (!isSplitPanelShowing(splitPanel)) {
            refreshFullscreenBar();
            return;
        }
        PluginWrapper wrapper = splitPanel.activeWrapper();
        if (wrapper == null) return;
        BaseBrivezoPlugin plugin = wrapper.getPlugin();
        BrivezoResource resource = splitPanel.activeResource();

        functionKeyBar.setUserCommandsVisible(true);
        functionKeyBar.applyLabels(splitPanel.functionKeyLabels());

        // The plugin is queried off the EDT; only the newest reply is applied.
        final boolean shift = hasShiftModifier();
        final boolean ctrl = hasCtrlModifier();
        final boolean alt = hasAltModifier();
        // Each refresh takes a new generation before querying the plugin off the EDT. Only the
        // reply whose generation is still current is applied, so a slow plugin can never overwrite
        // the labels of a later selection or modifier change.
        final long generation = menuGeneration.incrementAndGet();
        Thread.ofVirtual().name("function-bar-menu").start(() -> {
            final List<BrivezoMenuResource> menuItems;
            try {
                if (plugin instanceof FilePanelBrivezoPlugin) {
                    menuItems = plugin.asFilePanel().menuItems(resource);
                } else if (plugin instanceof FullscreenBrivezoPlugin) {
                    menuItems = plugin.asFullscreen().menuItems(resource);
                } else {
                    return;
                }
            } catch (RuntimeException ex) {
                log.warn("Plugin [{}] failed to supply function key items: {}",
                        pluginRegistry.metadataOf(plugin).id(), ex.toString());
                return;
            }
            final List<BrivezoMenuResource> finalMenuItems = menuItems != null ? menuItems : List.of();
            SwingUtilities.invokeLater(() -> {
                // A newer refresh has been started; this reply is stale.
                if (generation != menuGeneration.get()) {
                    return;
                }
                // Default labels are restored only when the plugin offers nothing and no modifier
                // is held. With a modifier held, the empty list is still passed on together with
                // the modifier flags.
                if (finalMenuItems.isEmpty() && !shift && !ctrl && !alt) {
                    functionKeyBar.resetLabels();
                } else {
                    functionKeyBar.applyMenuResources(finalMenuItems, shift, ctrl, alt);
                }
            });
        });
    }

    /**
     * Schedules a function-bar refresh after a brief quiet period, coalescing a burst of
     * notifications into one plugin query.
     */
    private void scheduleFunctionBarRefresh() {
        readModifiersFromEvent();
        // Before the window is built there is no timer and the refresh runs at once. A running
        // timer is not restarted, so a burst of notifications is refreshed 80 ms after its first
        // one rather than after its last.
        if (functionBarRefreshTimer == null) {
            refreshFunctionBar();
        } else if (!functionBarRefreshTimer.isRunning()) {
            functionBarRefreshTimer.start();
        }
    }

    /** Sets the global font size and refreshes the current LAF and file panels. */
    private void setFontSize(int size) {
        fontSize = size;
        applyTheme(themeService.activeScheme());
        saveFontSize(fontSize);
    }

    /** Applies a theme and restyles the inactive workspaces. */
    private void applyTheme(BrivezoThemeScheme scheme) {
        applyLookAndFeel(scheme);
        workspaceManager.restyleInactive();
    }

    /** Persists the global font size preference. */
    private void saveFontSize(int size) {
        // Fonts are a shared setting, not part of a workspace.
        queueWindowSetting("fontSize", size);
    }

    /** Converts window between maximized and restored states. */
    private void toggleMaximize() {
        // The divider position is kept as a fraction of the frame width and re-applied after the
        // state change has been processed. A divider at 600 in a 1200 px frame (0.5) lands at 960
        // once the frame is 1920 px wide.
        float dividerRatio = (float) splitPanel.splitPane().getDividerLocation() / splitPanel.splitPane().getWidth();
        if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0) {
            frame.setExtendedState(Frame.NORMAL);
            SwingUtilities.invokeLater(() -> {
                int newLoc = (int) (frame.getWidth() * dividerRatio);
                splitPanel.splitPane().setDividerLocation(newLoc);
                splitPanel.refreshLayout();
            });
        } else {
            frame.setExtendedState(Frame.MAXIMIZED_BOTH);
            SwingUtilities.invokeLater(() -> {
                int newLoc = (int) (frame.getWidth() * dividerRatio);
                splitPanel.splitPane().setDividerLocation(newLoc);
                splitPanel.refreshLayout();
            });
        }
    }

    /**
     * Handles close requests: closes this workspace, or asks to exit when it is the only
     * user workspace and not locked.
     */
    private void requestClose() {
        // A locked workspace always closes alone. An unlocked one that is the last user workspace
        // asks to exit the application instead.
        if (!workspaceInfo.isLocked() && workspaceManager.countUserWorkspaces() <= 1) {
            confirmExit(workspaceManager.getExitQuestionKey(true));
            return;
        }
        workspaceManager.closeWorkspace(workspaceInfo.getId());
    }

    /**
     * Asks the workspace's fullscreen screen whether it may be closed right now. The screen
     * refuses by putting {@code false} under {@code workspace.close.allowed}.
     *
     * @return {@code true} when the close may proceed
     */
    @Override
    public boolean canClose() {
        final BaseBrivezoPlugin screen = this.fullscreenPlugin;
        if (screen == null) {
            return true;
        }
        final Map<String, Object> allowed = new HashMap<>();
        allowed.put("workspace.id", workspaceInfo.getId());
        allowed.put("workspace.name", workspaceInfo.getName());
        try {
            // The screen answers by writing into the passed map, which starts with the workspace
            // id and name only.
            screen.act(null, "workspace.close.query", List.of(), null, allowed, null);
        } catch (RuntimeException | LinkageError ex) {
            // A failing screen must not trap the user inside a workspace.
            log.warn("The screen of workspace {} failed the close question: {}",
                    workspaceInfo.getId(), ex.toString());
            return true;
        }
        // Only an explicit Boolean.FALSE refuses; a missing or any other value allows the close.
        return !Boolean.FALSE.equals(allowed.get("workspace.close.allowed"));
    }

    private void requestExit() {
        confirmExit(workspaceManager.getExitQuestionKey(false));
    }

    private void confirmExit(final String questionKey) {
        final boolean confirmExit = settings.getOrDefault("MainWindow", "confirmExit", true);

        if (!confirmExit) {
            exitApplication();
            return;
        }

        JCheckBox dontAskAgainCheckBox = new JCheckBox(Messages.getMessage("main.exit.dont.ask"));
        Object[] message = {
                Messages.getMessage(questionKey),
                dontAskAgainCheckBox
        };
        Object[] options = {Messages.getMessage("common.yes"), Messages.getMessage("common.no")};

        // No is the default button. Dismissing the dialog yields CLOSED_OPTION, which, like No,
        // does not exit.
        int button = JOptionPane.showOptionDialog(
                frame,
                message,
                Messages.getMessage("main.exit.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1]
        );

        if (button == JOptionPane.YES_OPTION) {
            // The choice is saved only together with a confirmed exit.
            if (dontAskAgainCheckBox.isSelected()) {
                settings.set("MainWindow", "confirmExit", false);
            }
            exitApplication();
        }
    }

    private void exitApplication() {
        // Shuts every workspace down, then exits from a platform thread rather than the EDT.
        workspaceManager.shutdown();
        Thread.ofPlatform().name("shutdown").start(Brivezo::exit);
    }

    /** UIDefaults key recording that the look-and-feel has been installed for this JVM. */
    private static final String THEME_INSTALLED = "Brivezo.themeInstalled";

    /** Applies the base look-and-feel and the theme's colors to the global UIManager. */
    private void applyLookAndFeel(BrivezoThemeScheme scheme) {
        // No frame means this is the first install during buildWindow. There is then nothing to
        // animate or update.
        boolean componentsExist = frame != null;
        if (componentsExist) {
            FlatAnimatedLafChange.showSnapshot();
        }

        // Apply the theme's declared base LAF.
        final String baseLafClass = ThemeSettings.getBaseLaf(scheme);
        try {
            javax.swing.UIManager.setLookAndFeel(baseLafClass);
        } catch (Exception ex) {
            log.warn("Could not apply base look-and-feel [{}]: {}", baseLafClass, ex.getMessage());
            FlatDarculaLaf.setup();
        }

        for (var entry : scheme.getUiDefaults().entrySet()) {
            // Font and base look-and-feel keys are handled separately. Every other value must be a
            // colour string for Color.decode; an invalid one is logged and skipped, and the rest
            // are still applied.
            if (FontSettings.isFontKey(entry.getKey()) || ThemeSettings.isBaseLafKey(entry.getKey())) {
                continue;
            }
            try {
                javax.swing.UIManager.put(entry.getKey(),
                        Color.decode(entry.getValue()));
            } catch (Exception ex) {
                log.warn("Invalid theme color for {}: {}", entry.getKey(), entry.getValue());
            }
        }

        // Built from the fontSize field, so callers set the field before applying the theme.
        Font baseFont = new Font(FontSettings.getFontFamily(scheme), Font.PLAIN, fontSize);
        javax.swing.UIManager.put("defaultFont", baseFont);

        // Buttons use the default font as well.
        javax.swing.plaf.FontUIResource fur = new javax.swing.plaf.FontUIResource(
                javax.swing.UIManager.getFont("defaultFont"));
        javax.swing.UIManager.put("Button.font", fur);

        if (componentsExist) {
            FlatLaf.updateUI();

            splitPanel.refreshTheme();

            FlatAnimatedLafChange.hideSnapshotWithAnimation();

            functionKeyBar.refresh();
        }

        // Push the active theme to the loaded plugins.
        pluginRegistry.applyTheme(scheme);
        // Only a screen actually on show receives the theme directly, in addition to the
        // registry-wide push above.
        if (fullscreenPlugin != null && fullscreenPanel != null && fullscreenPanel.isShowing()) {
            fullscreenPlugin.updateTheme(scheme);
        }
    }

    public void onFontSizeEvent(ThemeChangedEvent event) {
        // Every workspace window receives the event, and only the active one applies it. The
        // inactive ones are restyled through restyleInactive. A silent event changes the size
        // without queueing it for saving.
        if (event == null || event.scheme() == null || !workspaceInfo.isActive()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            fontSize = FontSettings.getFontSize(event.scheme());
            applyTheme(event.scheme());
            if (!event.isSilent()) {
                saveFontSize(fontSize);
            }
        });
    }

    /**
     * Applies a single editable preference immediately. A value of the wrong type is ignored.
     */
    public void onPreferenceChanged(SettingChangedEvent event) {
        if (event == null) {
            return;
        }
        final Runnable update;
        if (event.matches("MainWindow", "fontSize")) {
            // A value of the wrong type, or an inactive workspace, ignores the change. The size is
            // applied without being queued for saving again.
            if (!(event.value() instanceof Number number) || !workspaceInfo.isActive()) {
                return;
            }
            update = () -> {
                fontSize = number.intValue();
                applyTheme(themeService.activeScheme());
            };
        } else if (event.matches("MainWindow", "fixedWindowTitle")) {
            if (!(event.value() instanceof Boolean fixed)) {
                return;
            }
            update = () -> setFixedTitle(fixed);
        } else if (event.matches("MainWindow", "showMemoryUsage")
                || event.matches("MainWindow", "showCpuLoad")
                || event.matches("connectivity", "showIndicator")) {
            update = this::refreshIndicatorVisibility;
        } else {
            return;
        }
        // Handlers may be called from any thread; the Swing work always runs on the EDT.
        if (SwingUtilities.isEventDispatchThread()) {
            update.run();
        } else {
            SwingUtilities.invokeLater(update);
        }
    }

    @Override
    public void handleMessage(Object sender, String eventType, Map<String, Object> payload, BrivezoPluginCallback callback) {
        if (eventType.equals("workspace.state.changed")) {
            onWorkspaceStateChanged(payload);
            return;
        }
        // The fullscreen screen asks for its workspace to be discarded.
        if (eventType.equals("workspace.discard")) {
            // Only the plugin that currently owns the fullscreen screen may discard the workspace;
            // a null sender is never accepted.
            if (sender != null && sender == fullscreenPlugin) {
                SwingUtilities.invokeLater(this::onWorkspaceDiscarded);
            }
            return;
        }
        // The fullscreen screen names its workspace.
        if (eventType.equals("workspace.rename")) {
            // A rename needs a non-blank String name from the current fullscreen plugin. It is
            // skipped if the workspace closes before the EDT runs it.
            if (sender != null && sender == fullscreenPlugin && payload != null
                    && payload.get("workspace.name") instanceof String proposed
                    && !proposed.isBlank()) {
                SwingUtilities.invokeLater(() -> {
                    if (!closed) {
                        workspaceManager.renameWorkspace(workspaceInfo.getId(), proposed);
                    }
                });
            }
            return;
        }
        // Titles from plugins are applied only for the fullscreen owner. Senders that are not
        // plugins continue to the workspace check below.
        if (eventType.equals("main.window.title") && sender instanceof BaseBrivezoPlugin) {
            // A plugin sets the title only when it is the fullscreen screen on show.
            if (sender == fullscreenPlugin) {
                applyWindowTitle(payload);
            }
            return;
        }
        // The remaining events are handled only when they belong to this workspace.
        if (!workspaceInfo.matches(sender)) return;
        if (eventType.equals("show.file.panels.view.event")) {
            showFilePanels();
        } else if (eventType.equals("workspace.new")) {
            // A missing or non-string path passes null to openFilePanels.
            String workspacePath = payload != null && payload.get("workspace.path") instanceof String path ? path : null;
            SwingUtilities.invokeLater(() -> workspaceManager.openFilePanels(workspacePath));
        } else if (eventType.equals("show.change.drive.popup.left.event")) {
            showChangeDrive(true);
        } else if (eventType.equals("show.change.drive.popup.right.event")) {
            showChangeDrive(false);
        } else if (eventType.equals("filepanel.path.selected")) {
            scheduleFunctionBarRefresh();
        } else if (eventType.equals("function.key.bar.refresh")) {
            // The plugin registry sends it from the threads that load plugins.
            SwingUtilities.invokeLater(() -> {
                clearModifiers();
                refreshPluginIndicator();
            });
        } else if (eventType.equals("mainpanel.view")) {
            openInFullscreen(payload, FullscreenBrivezoPlugin.Role.Viewer);
        } else if (eventType.equals("mainpanel.edit")) {
            openInFullscreen(payload, FullscreenBrivezoPlugin.Role.Editor);
        } else if (eventType.equals("plugin.fullscreen.close")) {
            closeFullscreen();
        } else if (eventType.equals("main.window.title") && isNotFilePanelScreen(sender, fullscreenPlugin != null)) {
            applyWindowTitle(payload);
        }
    }

    /**
     * Applies a requested window title, or the default title when the title is fixed.
     */
    private void applyWindowTitle(Map<String, Object> payload) {
        if (fixedWindowTitle) {
            SwingUtilities.invokeLater(() -> setWindowTitle(defaultTitle()));
        } else if (payload.get("title") instanceof String title) {
            SwingUtilities.invokeLater(() -> setWindowTitle(title));
        }
    }

    /** Discards this workspace at the request of its screen. */
    private void onWorkspaceDiscarded() {
        if (closed) {
            return;
        }
        log.info("Workspace {}: discarded at the request of its screen", workspaceInfo.getId());
        if (!workspaceManager.discardWorkspace(workspaceInfo.getId())) {
            // The workspace stays: at least close its screen.
            closeFullscreen();
        }
    }

    /**
     * Tears down the live fullscreen screen and returns to the file panels.
     */
    private void closeFullscreen() {
        if (fullscreenPlugin == null) {
            return;
        }
        // Invalidates any restore still running, so it cannot reopen a screen after this close.
        navigationEpoch++;
        savedScreen = null;
        savedScreenRole = null;
        fullscreenPlugin.closeResource();
        fullscreenPlugin.unload();
        cardPanel.remove(fullscreenPanel);
        fullscreenSession = null;
        fullscreenPlugin = null;
        fullscreenPanel = null;
        showCard("SplitPanel");
        splitPanel.restorePanels();
        splitPanel.onActivate();
        refreshFunctionBar();
        frame.revalidate();
        frame.repaint();
    }

    /**
     * Handles the fs.view event with payload {resource: BrivezoResource}.
     * Looks up the plugin via the registry and opens the resource fullscreen in the card layout.
     */
    private void openInFullscreen(Map<String, Object> payload, FullscreenBrivezoPlugin.Role required) {
        log.info("Received fs.view event with payload: {}", payload);

        // A payload value that is not a BrivezoResource throws ClassCastException here.
        BrivezoResource resource = (BrivezoResource) payload.get("resource");

        if (resource == null) {
            log.error("fs.view event missing 'resource' in payload");
            throw new IllegalArgumentException("fs.view event requires 'resource' in payload");
        }

        List<PluginWrapper> plugins = pluginRegistry.fullscreenHandlersFor(resource, required, workspaceInfo.getId());
        // Exactly one handler opens directly. With none or several, the menu handlers are offered
        // instead, and an empty list does nothing.
        if (plugins.size() == 1) {
            // Exactly one fullscreen plugin handles this resource - open it directly.
            openPluginResource(plugins.get(0), resource);
            return;
        } else {
            // Otherwise let the user choose from a popup.
            final List<PluginWrapper> candidates = pluginRegistry.fullscreenMenuHandlersFor(resource, required, workspaceInfo.getId());
            if (candidates.isEmpty()) {
                return;
            }
            JPopupMenu chooser = createChooserMenu(required);
            for (PluginWrapper candidate : candidates) {
                JMenuItem item = new JMenuItem(candidate.getName());
                styleMenuItem(item, chooser.getBackground());
                item.addActionListener(e -> openPluginResource(candidate, resource));
                chooser.add(item);
            }
            // The active file panel shows the popup; otherwise it appears in the window's centre.
            FilePanel panel = splitPanel != null ? splitPanel.activePanel() : null;
            // The popup falls back to the centre of the content pane when there is no active panel
            // or the panel does not show it.
            if (panel == null || !panel.showPopup(chooser)) {
                Container chooserContent = frame.getContentPane();
                chooser.show(chooserContent, chooserContent.getWidth() / 2, chooserContent.getHeight() / 2);
            }
        }
    }

    private JPopupMenu createChooserMenu(FullscreenBrivezoPlugin.Role required) {
        JPopupMenu chooser = new JPopupMenu(chooserTitle(required));
        Color backgroundColor = popupBackground();
        Color accentColor = accentColor();
        chooser.setOpaque(true);
        chooser.setBackground(backgroundColor);
        chooser.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(accentColor, 2),
                BorderFactory.createEmptyBorder(4, 4, 4, 4)));

        JLabel title = new JLabel(chooserTitle(required));
        title.setOpaque(true);
        title.setBackground(accentColor);
        title.setForeground(contrastingTextColor(accentColor));
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        title.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 24));
        chooser.add(title);
        chooser.addSeparator();
        return chooser;
    }

    private void styleMenuItem(JMenuItem item, Color background) {
        item.setOpaque(true);
        item.setBackground(background);
        item.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 28));
    }

    private static String chooserTitle(FullscreenBrivezoPlugin.Role required) {
        return required == FullscreenBrivezoPlugin.Role.Editor
                ? Messages.getMessage("main.choose.editor")
                : Messages.getMessage("main.choose.viewer");
    }

    private static Color accentColor() {
        return uiColor("Component.focusColor", uiColor("Table.selectionBackground", new Color(76, 139, 255)));
    }

    private static Color popupBackground() {
        Color panelBackground = uiColor("Table.background", uiColor("Panel.background", new Color(43, 43, 43)));
        Color popupBackground = uiColor("PopupMenu.background", uiColor("MenuItem.background", panelBackground));
        // Popups whose background is within a distance of 45 of the panel background are shifted
        // so they stand out. A dark panel of (43, 43, 43) becomes 18% white, giving (81, 81, 81).
        // A light panel is darkened by 10% black instead.
        if (colorDistance(panelBackground, popupBackground) < 45.0) {
            popupBackground = blendColors(panelBackground, isDark(panelBackground) ? Color.WHITE : Color.BLACK,
                    isDark(panelBackground) ? 0.18 : 0.10);
        }
        return popupBackground;
    }

    private static Color uiColor(String key, Color fallback) {
        Color color = javax.swing.UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    private static Color contrastingTextColor(Color background) {
        return isDark(background) ? Color.WHITE : Color.BLACK;
    }

    private static boolean isDark(Color color) {
        // Weighted luminance on the 0 to 255 scale; below 128 counts as dark. Pure green (0, 255,
        // 0) gives 182 and is light, pure blue gives 18 and is dark.
        double luminance = 0.2126 * color.getRed() + 0.7152 * color.getGreen() + 0.0722 * color.getBlue();
        return luminance < 128;
    }

    private static double colorDistance(Color a, Color b) {
        int red = a.getRed() - b.getRed();
        int green = a.getGreen() - b.getGreen();
        int blue = a.getBlue() - b.getBlue();
        // Euclidean distance in RGB space, from 0 for equal colours up to about 441.7 between
        // black and white.
        return Math.sqrt(red * red + green * green + blue * blue);
    }

    private static Color blendColors(Color base, Color overlay, double overlayRatio) {
        double baseRatio = 1.0 - overlayRatio;
        return new Color(
                (int) Math.round(base.getRed() * baseRatio + overlay.getRed() * overlayRatio),
                (int) Math.round(base.getGreen() * baseRatio + overlay.getGreen() * overlayRatio),
                (int) Math.round(base.getBlue() * baseRatio + overlay.getBlue() * overlayRatio));
    }

    /** Opens the resource with the chosen plugin; a saved screen is no longer restored. */
    private void openPluginResource(final PluginWrapper plugin, final BrivezoResource resource) {
        // Choosing a screen by hand is deliberate navigation. It cancels any pending restore and
        // forgets the saved screen.
        navigationEpoch++;
        savedScreen = null;
        savedScreenRole = null;
        openFullscreen(FullscreenSession.of(plugin), resource);
    }

    /** Opens the resource in the session's fullscreen plugin and shows it. */
    private void openFullscreen(FullscreenSession session, BrivezoResource resource) {
        // Removes a restoring cover without switching back to the panels, since the fullscreen
        // card is shown next.
        hideRestoringPanel(false);
        final PluginWrapper plugin = session.wrapper;
        fullscreenSession = session;
        final FullscreenBrivezoPlugin fullscreen = plugin.getPlugin().asFullscreen();
        fullscreen.openResource(resource, new AtomicBoolean(false));
        fullscreenPlugin = fullscreen;
        // A non-blank title from the plugin replaces the window title, or the default title when
        // titles are fixed.
        final String ownTitle = fullscreen.getWindowTitle();
        if (ownTitle != null && !ownTitle.isBlank()) {
            applyWindowTitle(Map.of("title", ownTitle));
        }
        fullscreenPanel = fullscreen.panel();
        cardPanel.add(fullscreenPanel, "FullScreenPanel");
        showCard("FullScreenPanel");
        refreshFullscreenBar();
        fullscreenPlugin.onFocusGained();
    }

    /** Rebuilds the function keys from the fullscreen plugin's menu items. */
    private void refreshFullscreenBar() {
        // Only acts while the fullscreen card is the one on show.
        if (fullscreenPlugin == null || fullscreenPanel == null || currentCard != fullscreenPanel) {
            return;
        }
        final FullscreenBrivezoPlugin fullscreen = fullscreenPlugin.asFullscreen();
        // Invalidates any pending panel reply.
        menuGeneration.incrementAndGet();
        functionKeyBar.setUserCommandsVisible(false);
        final List<BrivezoMenuResource> items;
        try {
            items = fullscreen.menuItems(fullscreen.getCurrentResource());
        } catch (RuntimeException ex) {
            log.warn("Plugin [{}] failed to supply function key items: {}",
                    pluginRegistry.metadataOf(fullscreen).id(), ex.toString());
            return;
        }
        functionKeyBar.applyMenuResources(
                items, hasShiftModifier(), hasCtrlModifier(), hasAltModifier());
    }

    public void onFunctionKeyCommand(FunctionKeyCommandEvent event) {
        if (!workspaceInfo.isActive()) {
            return;
        }
        if (event == null) return;
        // No commands while a screen is being restored.
        if (restoringPanel != null && restoringPanel.isShowing()) return;
        log.info("Received FunctionKeyCommandEvent: functionKeyNumber={}, label={}, menuResource={}",
                event.functionKeyNumber(), event.label(), event.menuResource());
        // The order decides precedence. Sort items come first, then items naming an event type,
        // then the built-in F2 of the file panels, and last the built-in actions.
        if (handleSortCommand(event)) {
            return;
        }
        if (hasEventType(event) && dispatchToActivePlugin(event)) {
            return;
        }
        // F2 reaches the panels only when no plugin item is attached and the panels accept it.
        // Otherwise it falls through to runFunctionKey, which has no F2 action.
        if (event.functionKeyNumber() == 2 && event.menuResource() == null
                && isSplitPanelShowing(splitPanel)
                && splitPanel.handleFunctionTwo()) {
            return;
        }
        runFunctionKey(event.functionKeyNumber());
    }

    /** Whether the command names a plugin event type. */
    static boolean hasEventType(FunctionKeyCommandEvent event) {
        BrivezoMenuResource resource = event.menuResource();
        return resource != null
                && resource.getEventType() != null
                && !resource.getEventType().isBlank();
    }

    private boolean handleSortCommand(FunctionKeyCommandEvent event) {
        SortDescriptor descriptor = SortDescriptor.from(event.menuResource());
        if (descriptor == null) return false;
        FilePanel activePanel = splitPanel.activePanel();
        if (activePanel == null) return false;
        if (descriptor.dialog()) {
            activePanel.controller().promptSort();
        } else {
            activePanel.controller().setSortMode(descriptor.mode());
        }
        return true;
    }

    /** Dispatches a plugin item to whichever plugin owns the displayed screen or panel. */
    private boolean dispatchToActivePlugin(FunctionKeyCommandEvent event) {
        if (fullscreenPlugin != null && fullscreenPanel != null && fullscreenPanel.isShowing()) {
            // The event is emitted with the command's own source as sender and with no callback.
            return emitCommandEvent(event, fullscreenPlugin.getCurrentResource());
        }
        if (isSplitPanelShowing(splitPanel)) {
            return emitToPanelPlugin(event, splitPanel.activeResource());
        }
        return false;
    }

    /**
     * Builds the command payload for the selected resource and publishes it to the event
     * bus under the menu resource's event type.
     */
    private boolean emitCommandEvent(FunctionKeyCommandEvent event, BrivezoResource resource) {
        BrivezoMenuResource menu = event.menuResource();
        if (menu == null || menu.getEventType() == null || menu.getEventType().isBlank()) {
            return false;
        }

        Map<String, Object> payload = buildCommandPayload(event, resource);
        eventBus.emit(event.source(), menu.getEventType(), payload, null);
        return true;
    }

    /**
     * Builds the function-key payload and runs the event type on the active panel.
     */
    private boolean emitToPanelPlugin(FunctionKeyCommandEvent event, BrivezoResource resource) {
        BrivezoMenuResource menu = event.menuResource();
        if (menu == null || menu.getEventType() == null || menu.getEventType().isBlank()) {
            return false;
        }

        Map<String, Object> payload = buildCommandPayload(event, resource);
        PluginWrapper activeWrapper = splitPanel.activeWrapper();
        PluginWrapper otherWrapper = splitPanel.otherWrapper();
        // The action runs through the active panel's controller, with the other panel's wrapper
        // passed along.
        activeWrapper.getFilePanel().controller().runPluginAction(otherWrapper, menu.getEventType(), payload, null);
        return true;
    }

    /** Builds the payload carrying the label and, when present, the selected resource. */
    private HashMap<String, Object> buildCommandPayload(FunctionKeyCommandEvent event, BrivezoResource resource) {
        HashMap<String, Object> root = new HashMap<>();
        root.put("label", event.label());
        if (resource != null) {
            root.put("resource", resource);
        }
        return root;
    }

    /** Runs built-in actions not owned by a plugin function-key menu resource. */
    private void runFunctionKey(int functionKeyNumber) {
        switch (functionKeyNumber) {
            case 1 -> showHelp();
            // F9 opens the first visible menu, like the plain F10 of many applications.
            case 9 -> selectFirstMenu(frame.getJMenuBar());
            case 10 -> requestExit();
            case 11 -> openPluginManagement();
            case 12 -> toggleMaximize();
            default -> {
                // Ignore empty or plugin-only function keys.
            }
        }
    }

    /** Opens the plugin's own documentation, or the generic page when it has none to offer. */
    private void showHelp() {
        openUrl(docUrlFor(focusedPluginMetadata()), Messages.getMessage("main.menu.help"));
    }

    /**
     * Metadata of the plugin whose screen or panel has the focus, looked up through the registry.
     */
    private PluginMetadata focusedPluginMetadata() {
        try {
            if (fullscreenPlugin != null && fullscreenPanel != null && fullscreenPanel.isShowing()) {
                return pluginRegistry.metadataOf(fullscreenPlugin);
            }
            if (!isSplitPanelShowing(splitPanel)) {
                return null;
            }
            PluginWrapper wrapper = splitPanel.activeWrapper();
            return wrapper == null ? null : wrapper.getMetadata();
        } catch (RuntimeException ex) {
            log.debug("No metadata for the focused plugin: {}", ex.toString());
            return null;
        }
    }

    /**
     * The plugin's documentation URL when it is a valid http(s) address, otherwise the
     * general documentation page.
     */
    static String docUrlFor(PluginMetadata metadata) {
        // The built-in file system panel and an unknown plugin always lead to the general
        // documentation page.
        if (metadata == null || "dev.brivezo.plugin.core.panel.fs".equals(metadata.id())) {
            return "https://filemanager.example/docs";
        }
        String url = metadata.docUrl();
        if (url == null || url.isBlank()) {
            return "https://filemanager.example/docs";
        }
        try {
            URI uri = URI.create(url.trim());
            String scheme = uri.getScheme();
            if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null) {
                return uri.toString();
            }
        } catch (IllegalArgumentException ex) {
            log.debug("Ignoring malformed docUrl [{}] of plugin [{}]", url, metadata.id());
        }
        return "https://filemanager.example/docs";
    }

    /**
     * Switches back to the two file panels.
     */
    public void showFilePanels() {
        log.info("Switching to file panels view...");
        showCard("SplitPanel");
        refreshFunctionBar();
        frame.revalidate();
        frame.repaint();
    }

    @Override
    public boolean isMessageSupported(String type) {
        if ("mainpanel.view".equals(type)) {
            return true;
        }
        return true;
    }

    /** Shows the window and restores focus, the saved screen and the function keys. */
    @Override
    public void showWindow() {
        if (frame == null) return;
        // Restyled while hidden, so the window does not show stale colours on appearing.
        restyle();
        frame.setVisible(true);
        frame.toFront();
        frame.requestFocus();
        splitPanel.onActivate();
        restoreActiveSide();
        splitPanel.restorePanelFocus();
        // The saved screen is restored after the panels have taken their focus. It runs at most
        // once per window.
        restoreSavedScreen();
        refreshPluginIndicator();
        refreshFunctionBar();
    }

    /** De-iconifies the window and brings it to front. */
    @Override
    public void bringToFront() {
        if (frame == null) return;
        // Only the iconified bit is cleared, so a maximized window stays maximized.
        if ((frame.getExtendedState() & JFrame.ICONIFIED) != 0) {
            frame.setExtendedState(frame.getExtendedState() & ~JFrame.ICONIFIED);
        }
        frame.toFront();
        frame.requestFocus();
        restoreActiveSide();
    }

    /**
     * Hides the window and schedules a snapshot for the picker. Every resource the window
     * owns is kept.
     */
    @Override
    public void hideWindow() {
        if (frame != null) {
            frame.setVisible(false);
            scheduleSnapshot();
        }
    }

    /**
     * Returns a snapshot of the workspace of {@code width} pixels. It is re-painted when a
     * scheduled snapshot was pending, the window is active or there is none yet.
     */
    @Override
    public BufferedImage captureSnapshot(int width) {
        if (frame == null) return null;
        snapshotWidth = width;
        // A running timer means the window changed recently and the stored image may be outdated.
        final boolean snapshotPending = snapshotTimer != null && snapshotTimer.isRunning();
        if (snapshotPending) {
            // The pending snapshot is painted now instead.
            snapshotTimer.stop();
        }
        // A failed paint keeps the previous image, so the picker can still show something.
        if (snapshotPending || frame.isActive() || snapshot == null) {
            final BufferedImage painted = paintSnapshot(width);
            if (painted != null) {
                snapshot = painted;
            }
        }
        return snapshot;
    }

    /**
     * Refreshes the snapshot once the window has been still for a moment.
     */
    private void scheduleSnapshot() {
        if (snapshotTimer == null) {
            snapshotTimer = new Timer(400, e -> {
                if (frame != null && !closed) {
                    final BufferedImage painted = paintSnapshot(snapshotWidth);
                    if (painted != null) {
                        snapshot = painted;
                    }
                }
            });
            snapshotTimer.setRepeats(false);
        }
        snapshotTimer.restart();
    }

    /**
     * Renders the window into an offscreen image of {@code width} pixels, or returns null when
     * there is nothing to paint yet. Small targets are painted at twice the size and scaled
     * down with bilinear interpolation.
     */
    private BufferedImage paintSnapshot(final int width) {
        final JRootPane root = frame.getRootPane();
        final int rootWidth = root.getWidth();
        final int height = root.getHeight();
        if (rootWidth <= 0 || height <= 0 || width <= 0) {
            return null;
        }
        final double displayScale = frame.getGraphicsConfiguration()
                .getDefaultTransform().getScaleX();
        // The target never exceeds the requested width. It is also never wider than the root pane
        // in device pixels; a display scale below 1 is treated as 1. For example, a root 1200 px
        // wide at scale 2.0 asked for 400 px gives target 400.
        final int target = (int) Math.min(width, Math.round(rootWidth * Math.max(1.0, displayScale)));
        final double downscale = (double) target / rootWidth;
        // Targets well below the window size are painted at twice the final scale, then reduced
        // with bilinear filtering. In the 400 px example downscale is 0.333 and the paint scale
        // 0.667, so an 800 px image is drawn first. At 0.95 and above the image is painted
        // directly at its final size.
        final double paintScale = downscale >= 0.95 ? downscale : downscale * 2;
        final int scaledHeight = Math.max(1, (int) Math.round(height * downscale));

        final BufferedImage painted = new BufferedImage(
                Math.max(1, (int) Math.round(rootWidth * paintScale)),
                Math.max(1, (int) Math.round(height * paintScale)),
                BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = painted.createGraphics();
        try {
            g.scale(paintScale, paintScale);
            root.paint(g);
        } catch (RuntimeException ex) {
            // Capturing is best-effort.
            log.debug("Could not paint workspace [{}] for the switcher: {}", workspaceInfo.getName(), ex.toString());
            return null;
        } finally {
            g.dispose();
        }
        // Exact comparison is valid here because paintScale was assigned from downscale itself
        // when no oversampling was wanted.
        if (paintScale == downscale) {
            return painted;
        }
        final BufferedImage scaled = new BufferedImage(target, scaledHeight, BufferedImage.TYPE_INT_RGB);
        final Graphics2D scaling = scaled.createGraphics();
        scaling.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        scaling.drawImage(painted, 0, 0, target, scaledHeight, null);
        scaling.dispose();
        return scaled;
    }

    /**
     * Tears the window down for good: closes the fullscreen screen, then removes every
     * key-event dispatcher and bus subscription this window installed.
     */
    @Override
    public void dispose() {
        // Set first so that timers or callbacks firing during teardown write no settings and
        // reopen nothing.
        closed = true;
        closeFullscreenPlugin();
        eventBus.unsubscribe(this);
        splitPanel.dispose();
        // Each removal is attempted even when an earlier one throws.
        for (Runnable disposer : disposers) {
            try {
                disposer.run();
            } catch (RuntimeException ex) {
                // One failure must not keep the others from being removed.
                log.warn("Could not unregister a listener of workspace {}: {}", workspaceInfo.getId(), ex.toString());
            }
        }
        disposers.clear();
        if (windowSaveTimer != null) {
            windowSaveTimer.stop();
        }
        if (functionBarRefreshTimer != null) {
            functionBarRefreshTimer.stop();
        }
        if (frame != null) {
            frame.setVisible(false);
            frame.dispose();
        }
    }

    /**
     * Closes and unloads the fullscreen plugin without navigating the window.
     */
    private void closeFullscreenPlugin() {
        // The cover is removed without switching cards, since the window is going away.
        hideRestoringPanel(false);
        // A restore still in flight no longer applies.
        navigationEpoch++;
        savedScreen = null;
        savedScreenRole = null;
        final BaseBrivezoPlugin fullscreen = fullscreenPlugin;
        // The fields are cleared before the plugin is called, so anything it triggers during
        // closing sees no screen.
        fullscreenPlugin = null;
        fullscreenPanel = null;
        fullscreenSession = null;
        if (fullscreen == null) {
            return;
        }
        try {
            fullscreen.closeResource();
        } catch (RuntimeException ex) {
            log.warn("Fullscreen screen of workspace {} did not close cleanly: {}",
                    workspaceInfo.getId(), ex.toString());
        }
        try {
            fullscreen.unload();
        } catch (RuntimeException ex) {
            log.warn("Fullscreen screen of workspace {} did not unload cleanly: {}",
                    workspaceInfo.getId(), ex.toString());
        }
    }

    /** Rebuilds the workspace menu. */
    @Override
    public void rebuildWorkspaceMenu() {
        if (workspaceMenu != null) {
            workspaceMenu.rebuild();
        }
    }

    /** Re-applies the theme to the panels and the function key bar. */
    @Override
    public void restyle() {
        splitPanel.refreshTheme();
        functionKeyBar.refresh();
    }

    /**
     * Shows this workspace's accent colour, or hides the stripe for workspaces without one.
     */
    @Override
    public void refreshAccent() {
        final Color accent = WorkspaceAccents.toColor(workspaceInfo.getAccentId());
        topStripe.setVisible(accent != null);
        if (accent != null) {
            topStripe.setBackground(accent);
        }
        functionKeyBar.setAccentColor(accent);

        frame.getContentPane().revalidate();
    }

    /**
     * Persists the window settings, the panel locations and the workspace layout.
     */
    @Override
    public void persist(boolean synchronously) {
        if (closed) {
            return;
        }
        // Recording the current geometry right before a flush makes the written values match the
        // window at this moment.
        saveWindowState();
        flushWindowSettings(synchronously);
        try {
            splitPanel.savePanelLocations();
        } catch (RuntimeException ex) {
            log.warn("Could not persist panel locations of workspace {}: {}", workspaceInfo.getId(), ex.toString());
        }
        try {
            workspaceStore.saveLayout(workspaceInfo.getId(), captureWorkspaceLayout());
        } catch (RuntimeException ex) {
            log.warn("Could not persist the layout of workspace {}: {}", workspaceInfo.getId(), ex.toString());
        }
    }

    /**
     * Captures the panels and the fullscreen entry, live or still waiting to be restored.
     *
     * @return the panels and the single fullscreen entry as one layout value
     */
    private WorkspaceLayout captureWorkspaceLayout() {
        final WorkspaceLayout layout = splitPanel.captureLayout();
        final FullscreenSession session = fullscreenSession;
        if (session != null && session.isLive()) {
            // The protocol capture runs once per session. Afterwards state arrives through
            // workspace.state.changed messages, which also set the captured flag.
            if (!session.captured) {
                session.applyCapture(entryProtocol().capture(
                        session.wrapper.getPlugin(), session.entryId(), session.pluginId()));
            }
            // Recorded on every save, so the entry reopens where the screen currently is.
            try {
                // The location is rewritten on every save and removed when the current resource
                // has none, so a stale file is never reopened.
                final String location = SplitPanel.fileLocationOf(session.wrapper.getCurrentResource());
                if (location != null) {
                    session.entry.getViewState().put("location", location);
                } else {
                    session.entry.getViewState().remove("location");
                }
            } catch (RuntimeException ex) {
                log.warn("Could not record the file of the fullscreen screen in workspace {}: {}",
                        workspaceInfo.getId(), ex.toString());
            }
            layout.setFullscreenEntry(session.entry, roleNameOf(session.wrapper));
            layout.setActiveSurface("fullscreen");
        } else if (savedScreen != null) {
            // A saved screen not restored yet is carried over.
            layout.setFullscreenEntry(savedScreen, savedScreenRole);
            // Once a restore has started but produced no live screen, the entry is kept while the
            // panels are recorded as the active surface.
            layout.setActiveSurface(restoreStarted ? "panels" : "fullscreen");
        }
        return layout;
    }

    /** The role name from the plugin's metadata, or null. */
    private static String roleNameOf(final PluginWrapper wrapper) {
        final PluginMetadata metadata = wrapper.getMetadata();
        return metadata != null && metadata.role() != null ? metadata.role().name() : null;
    }

    private WorkspaceEntryProtocol entryProtocol() {
        if (entryProtocol == null) {
            entryProtocol = new WorkspaceEntryProtocol(workspaceInfo);
        }
        return entryProtocol;
    }

    /**
     * Brings the saved fullscreen screen back, at most once, after the plugins have loaded.
     */
    private void restoreSavedScreen() {
        // A single attempt per window: a cancelled or failed restore is not retried on the next
        // show.
        if (restoreStarted || savedScreen == null) {
            return;
        }
        restoreStarted = true;
        // Any deliberate navigation bumps navigationEpoch, and a restore that finds a different
        // value when it resumes is abandoned.
        final long epoch = navigationEpoch;
        showRestoringPanel(savedScreen);
        pluginLoader.loadAll().whenComplete(
                (v, ex) -> SwingUtilities.invokeLater(() -> restoreSavedScreenAt(epoch)));
    }

    private void restoreSavedScreenAt(long epoch) {
        final WorkspaceLayout.Entry entry = savedScreen;
        // Rechecked after the plugins have loaded. The window may have closed, the user may have
        // moved on, or a screen may have been opened meanwhile.
        if (closed || entry == null || epoch != navigationEpoch || fullscreenPlugin != null) {
            return;
        }
        final BaseBrivezoPlugin plugin = pluginRegistry.getPlugin(entry.getPluginId());
        // A missing plugin keeps savedScreen, so the entry is saved again and can be restored on a
        // later start.
        if (!(plugin instanceof FullscreenBrivezoPlugin)) {
            log.warn("Workspace {}: the saved screen of plugin [{}] is not available; keeping it for next time",
                    workspaceInfo.getId(), entry.getPluginId());
            showRestoreFailure(epoch, unavailableMessage(entry.getPluginId()));
            return;
        }
        if (restoringPanel != null) {
            restoringPanel.setTitle(pluginDisplayName(entry.getPluginId()));
        }
        final PluginWrapper wrapper = pluginRegistry.pluginWrapperFor(entry.getPluginId(), workspaceInfo.getId());
        if (wrapper == null) {
            showRestoreFailure(epoch, Messages.formatMessage(
                    "main.restore.not.started", capitalize(pluginDisplayName(entry.getPluginId()))));
            return;
        }
        final FullscreenSession session = FullscreenSession.fromEntry(entry);
        // Ties the session to this wrapper, so a reply for a replaced session is recognised as
        // stale.
        final long sessionEpoch = session.epochFor(wrapper);
        final WorkspaceEntryProtocol protocol = entryProtocol();
        Thread.ofVirtual().name("restore-fullscreen").start(() -> {
            WorkspaceEntryProtocol.RestoreReply reply =
                    protocol.restore(wrapper.getPlugin(), entry);
            // Plugins without restore support get the saved resource reopened instead.
            if (reply.disposition() == WorkspaceEntryProtocol.RestoreDisposition.UNSUPPORTED) {
                // Without restore support the saved resource is reopened instead.
                reply = WorkspaceEntryProtocol.reopen(wrapper.getPlugin(), entry);
            }
            final WorkspaceEntryProtocol.RestoreReply finalReply = reply;
            SwingUtilities.invokeLater(() ->
                    applyRestoreReply(epoch, session, sessionEpoch, wrapper, finalReply));
        });
    }

    private void applyRestoreReply(long epoch, FullscreenSession session, long sessionEpoch,
                                   PluginWrapper wrapper, WorkspaceEntryProtocol.RestoreReply reply) {
        // A stale reply unloads the instance it created, so no plugin stays loaded without a
        // screen.
        if (closed || epoch != navigationEpoch || fullscreenPlugin != null
                || !session.isCurrent(sessionEpoch, wrapper)) {
            // The restore is no longer wanted.
            unloadPlugin(wrapper);
            return;
        }
        switch (reply.disposition()) {
            case RESTORED -> {
                // A restore that yields no resource drops the saved screen for good and returns to
                // the panels.
                if (reply.resource() == null) {
                    // Nothing to open: the saved screen is dropped.
                    log.warn("Plugin [{}] restored its screen without a resource to open; dropping it",
                            session.pluginId());
                    savedScreen = null;
                    savedScreenRole = null;
                    unloadPlugin(wrapper);
                    hideRestoringPanel(true);
                    return;
                }
                savedScreen = null;
                savedScreenRole = null;
                session.markRestored();
                openFullscreen(session, reply.resource());
            }
            case FAILED -> {
                // The saved screen is kept; the failure is shown on the cover.
                unloadPlugin(wrapper);
                showRestoreFailure(epoch, Messages.formatMessage(
                        "main.restore.failed", capitalize(pluginDisplayName(session.pluginId()))));
            }
            default -> {
                // Any other outcome drops the saved screen and returns to the panels.
                savedScreen = null;
                savedScreenRole = null;
                unloadPlugin(wrapper);
                hideRestoringPanel(true);
            }
        }
    }

    private void showRestoringPanel(WorkspaceLayout.Entry entry) {
        // Only one cover at a time, and none before the card panel exists.
        if (cardPanel == null || restoringPanel != null) {
            return;
        }
        final RestoringPanel panel = new RestoringPanel(
                pluginDisplayName(entry.getPluginId()), this::cancelRestore);
        restoringPanel = panel;
        cardPanel.add(panel, "RestoringPanel");
        showCard("RestoringPanel");
        frame.revalidate();
        frame.repaint();
        // Focused on a later EDT turn, once the cover has been laid out.
        SwingUtilities.invokeLater(panel::focusButton);
    }

    private void cancelRestore() {
        if (restoringPanel == null) {
            return;
        }
        log.info("Workspace {}: restoring the saved screen was cancelled", workspaceInfo.getId());
        // Cancelling counts as navigation: the restore still running is abandoned and the saved
        // screen forgotten.
        navigationEpoch++;
        savedScreen = null;
        savedScreenRole = null;
        hideRestoringPanel(true);
    }

    /** Shows the failure on the restoring cover; dismissing it returns to the panels. */
    private void showRestoreFailure(long epoch, String message) {
        if (restoringPanel == null) {
            return;
        }
        restoringPanel.startAutoShow(message, () -> {
            // If the user navigated after the failure was shown, dismissing it leaves the current
            // view alone.
            if (epoch == navigationEpoch) {
                hideRestoringPanel(true);
            }
        });
    }

    private void hideRestoringPanel(boolean showPanels) {
        final RestoringPanel panel = restoringPanel;
        if (panel == null) {
            return;
        }
        // Cleared before cancelling, so a re-entrant call finds no cover and returns.
        restoringPanel = null;
        panel.cancel();
        cardPanel.remove(panel);
        if (showPanels && !closed) {
            showCard("SplitPanel");
            splitPanel.restorePanels();
            refreshFunctionBar();
            frame.revalidate();
            frame.repaint();
        }
    }

    /**
     * The plugin's declared name, or a generic label when it has none.
     */
    private String pluginDisplayName(String pluginId) {
        PluginMetadata metadata = pluginRegistry.metadataById(pluginId);
        return metadata != null && metadata.name() != null && !metadata.name().isBlank()
                ? metadata.name()
                : Messages.getMessage("main.restore.saved.screen");
    }

    /** Message telling that the plugin of the saved screen is unavailable or missing. */
    private String unavailableMessage(String pluginId) {
        PluginMetadata metadata = pluginRegistry.metadataById(pluginId);
        if (metadata != null && metadata.name() != null && !metadata.name().isBlank()) {
            return Messages.formatMessage("main.restore.unavailable", metadata.name());
        }
        return Messages.formatMessage("main.restore.plugin.missing", pluginId);
    }

    /** Upper-cases the first character. */
    private static String capitalize(String text) {
        return text == null || text.isEmpty()
                ? text
                : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Unloads a plugin instance that is not a singleton. */
    private void unloadPlugin(PluginWrapper wrapper) {
        // Singleton plugins and wrappers without metadata are never unloaded here.
        if (wrapper == null || wrapper.getMetadata() == null || wrapper.getMetadata().singleton()) {
            return;
        }
        try {
            wrapper.unload();
        } catch (RuntimeException ex) {
            log.warn("Could not unload plugin [{}]: {}", wrapper.getId(), ex.toString());
        }
    }

    /**
     * Routes a state capture of the fullscreen screen to the session of the plugin that sent it.
     */
    private void onWorkspaceStateChanged(final Map<String, Object> payload) {
        if (payload == null || !(payload.get("plugin.uuid") instanceof String pluginId)) {
            return;
        }
        // Copied before leaving the sender's thread.
        final Map<String, Object> capture = WorkspaceLayout.deepCopyMap(payload);
        SwingUtilities.invokeLater(() -> {
            final FullscreenSession session = fullscreenSession;
            // Captures from any plugin other than the current session's are ignored, including
            // those arriving after the screen closed.
            if (session == null || !session.matchesPlugin(pluginId)) {
                return;
            }
            final WorkspaceEntryProtocol.CaptureReply reply =
                    WorkspaceEntryProtocol.captureState(capture, session.pluginId());
            if (reply.outcome() == WorkspaceEntryProtocol.CaptureOutcome.CAPTURED) {
                session.applyCapture(reply);
                session.captured = true;
            }
        });
    }

    /**
     * Copies this workspace's window settings and panel layout into a seed for a new workspace.
     */
    @Override
    public WorkspaceSeed createSeed() {
        final WorkspaceSeed seed = new WorkspaceSeed();
        if (frame != null) {
            final boolean maximized = (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0;
            seed.setMaximized(maximized);
            if (!maximized) {
                final Rectangle bounds = frame.getBounds();
                seed.setWindowWidth(bounds.width);
                seed.setWindowHeight(bounds.height);
                // Offset so the copy does not sit exactly on top of the original.
                seed.setWindowX(bounds.x + 28);
                seed.setWindowY(bounds.y + 28);
            }
        }
        final JSplitPane split = splitPanel.splitPane();
        // A divider at 0 or below is not copied, and the new workspace keeps its default split.
        if (split != null && split.getDividerLocation() > 0) {
            seed.setDividerLocation(split.getDividerLocation());
        }
        seed.setLeftPath(splitPanel.pathOf(true));
        seed.setRightPath(splitPanel.pathOf(false));
        seed.setFocusedSide(activeSide());

        try {
            seed.setLayout(splitPanel.captureLayout().copyWithNewIds().toMap());
        } catch (RuntimeException ex) {
            log.warn("Could not copy the layout of workspace {}: {}", workspaceInfo.getId(), ex.toString());
        }
        return seed;
    }

    /** The focused side, as the store keeps it. */
    private String activeSide() {
        return splitPanel.isLeftFocused() ? "left" : "right";
    }

    /** Gives the focus back to the side the store remembers, two EDT turns later. */
    private void restoreActiveSide() {
        final boolean leftPanelActive =
                "left".equals(workspaceStore.loadFocusedSide(workspaceInfo.getId()));
        // Two EDT turns let the panels finish their own focus handling before the remembered side
        // is applied. When that side cannot be activated the panels are restored instead.
        SwingUtilities.invokeLater(() ->
            SwingUtilities.invokeLater(() -> {
                if (!splitPanel.applyActiveSide(leftPanelActive)) {
                    splitPanel.restorePanels();
                }
            }));
    }

    /**
     * Collects the change-drive entries off the EDT and shows the popup at the panel's drive button.
     */
    private void showChangeDrive(final boolean left) {
        if (!isSplitPanelShowing(splitPanel)) {
            return;
        }
        // Only one request at a time.
        if (!changeDriveBusy.compareAndSet(false, true)) {
            return;
        }
        final Component anchor = left ? splitPanel.leftDriveButton() : splitPanel.rightDriveButton();
        Thread.ofVirtual().name("change-drive-entries").start(() -> {
            List<ChangeDrivePopup.PluginMenuItems> entries;
            try {
                entries = collectChangeDriveItems();
            } catch (RuntimeException ex) {
                log.warn("Could not collect change-drive resources: {}", ex.toString());
                // A failing plugin query yields an empty list, and no popup is shown.
                entries = List.of();
            }
            final List<ChangeDrivePopup.PluginMenuItems> menuItems = entries;
            SwingUtilities.invokeLater(() -> {
                try {
                    if (menuItems.isEmpty()) {
                        log.info("No change-drive resources available from loaded plugins");
                        return;
                    }
                    // The panels may have been left while the plugins answered.
                    if (!isSplitPanelShowing(splitPanel) || anchor == null || !anchor.isShowing()) {
                        return;
                    }
                    ChangeDrivePopup.showPopup(anchor, left ? "left" : "right", menuItems,
                            left ? splitPanel.leftResource() : splitPanel.rightResource(),
                            eventBus, selection -> {
                                final FilePanelBrivezoPlugin.MenuItem entry = selection.menuItem();
                                (left ? splitPanel.openLeft(selection.pluginId(), entry.getPath())
                                        : splitPanel.openRight(selection.pluginId(), entry.getPath()))
                                        .thenAccept(opened -> {
                                            if (!opened) {
                                                return;
                                            }
                                            refreshFunctionBar();
                                            frame.revalidate();
                                            frame.repaint();
                                        });
                            });
                } finally {
                    changeDriveBusy.set(false);
                }
            });
        });
    }

    /**
     * Collects the menu items of every file panel plugin that offers them.
     */
    private List<ChangeDrivePopup.PluginMenuItems> collectChangeDriveItems() {
        final List<ChangeDrivePopup.PluginMenuItems> result = new ArrayList<>();
        final List<FilePanelBrivezoPlugin> filePanelPlugins = pluginRegistry.pluginsOfType(FilePanelBrivezoPlugin.class);

        for (final var plugin : filePanelPlugins) {
            final var menuItemsHolder = plugin.asFilePanel().getPluginMenuItems();
            // Plugins without a menu item holder are left out of the popup.
            if (menuItemsHolder == null) {
                continue;
            }
            final var metadata = pluginRegistry.metadataOf(plugin);
            result.add(new ChangeDrivePopup.PluginMenuItems(
                    metadata.id(),
                    metadata.name(),
                    metadata.version(),
                    metadata.description(),
                    menuItemsHolder));
        }
        return result;
    }

}
