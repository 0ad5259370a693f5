/*
 * Builds the Swing workspace menu from the WorkspaceManager's current state and rebuilds it on
 * request. rebuild clears and refills the whole menu, so it must be called again after workspaces
 * change to keep the checkmarks, labels and enabled states current; the constructor calls it once.
 * Menu items hand their actions to the manager or to WorkspaceManagerDialog. The scope decides
 * which workspace Close, Rename and Color act on, and whether those items appear at all.
 */
package dev.brivezo.commander.workspace;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.common.Platform;

/**
 * Top-level workspace menu: workspace list (checked active item),
 * New / Open Folder / Recent / Close / Rename / Color / Previous / Next /
 * Manage.
 */
public final class WorkspaceMenu {

	private final WorkspaceManager manager;
	private final WorkspaceScope scope;
	private final Supplier<JFrame> windowSupplier;
	private final JMenu menu;

	public WorkspaceMenu(WorkspaceManager manager, WorkspaceScope scope, Supplier<JFrame> windowSupplier) {
		this.manager = manager;
		this.scope = scope;
		this.windowSupplier = windowSupplier;
		this.menu = new JMenu(Messages.getMessage("workspace.menu"));
		this.menu.setMnemonic(KeyEvent.VK_W);
		rebuild();
	}

	public JMenu getMenu() {
		return menu;
	}

	/**
	 * removeAll comes first so that repeated calls replace the entries instead of adding
	 * duplicates. Each open workspace gets a radio item, checked when the manager reports it
	 * active, with an accelerator chosen by its list index.
	 */
	public void rebuild() {
		menu.removeAll();

		List<WorkspaceSession> open = manager.getUserWorkspaces();
		for (int i = 0; i < open.size(); i++) {
			WorkspaceSession ws = open.get(i);
			JRadioButtonMenuItem item = new NoKeyBindingRadioMenuItem(menuLabel(i, ws));
			item.setSelected(manager.isActive(ws));
			item.setIcon(WorkspaceAccentMenu.dotIcon(ws.getAccent()));
			item.setAccelerator(KeyBindings.digitKeyStroke(i));
			String wsId = ws.getId();
			// The listener captures only the id string, so activation looks the workspace up
			// through the manager when the item is clicked.
			item.addActionListener(e -> manager.activateWorkspace(wsId));
			menu.add(item);
		}
		menu.addSeparator();

		menu.add(createMenuItem(Messages.getMessage("workspace.menu.new"),
				KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyBindings.getWorkspaceModifierMask()), true,
				e -> manager.createNewWorkspace()));
		menu.add(createMenuItem(Messages.getMessage("workspace.menu.open.folder"), null, true, e -> openFolder()));
		menu.add(recentMenu());

		// Close, Rename and Color are left out while this workspace's scope is locked.
		if (!scope.isLocked()) {
			menu.add(createMenuItem(Messages.getMessage("workspace.menu.close"), null, true,
					e -> closeWorkspace()));
			menu.addSeparator();
			menu.add(createMenuItem(Messages.getMessage("workspace.menu.rename"), null, true,
					e -> renameWorkspace()));
			menu.add(colorMenu());
		}
		menu.addSeparator();

		// Previous and Next are disabled when no more than one user workspace is open, for example
		// a size of 1 gives false.
		boolean hasMultiple = open.size() > 1;
		JMenuItem previous = createMenuItem(Messages.getMessage("workspace.menu.previous"),
				KeyBindings.leftArrowKeyStroke(), hasMultiple, e -> manager.previousWorkspace());
		// The tooltip lists alternative shortcuts, and the Mac text adds a Command-Shift bracket
		// variant.
		previous.setToolTipText(Messages.formatMessage("workspace.menu.also",
				Platform.isMac() ? "Ctrl+Shift+Tab / \u2318\u21e7[" : "Ctrl+Shift+Tab"));
		menu.add(previous);
		JMenuItem next = createMenuItem(Messages.getMessage("workspace.menu.next"),
				KeyBindings.rightArrowKeyStroke(), hasMultiple, e -> manager.nextWorkspace());
		next.setToolTipText(Messages.formatMessage("workspace.menu.also",
				Platform.isMac() ? "Ctrl+Tab / \u2318\u21e7]" : "Ctrl+Tab"));
		menu.add(next);

		menu.addSeparator();
		menu.add(createMenuItem(Messages.getMessage("workspace.menu.manage"),
				KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyBindings.getWorkspaceModifierMask() | InputEvent.SHIFT_DOWN_MASK),
				true,
				e -> WorkspaceManagerDialog.show(windowSupplier.get(), manager)));

		// The menu's contents change in place, so revalidate and repaint let an already displayed
		// menu show the new items.
		menu.revalidate();
		menu.repaint();
	}

	/** The first nine workspaces are prefixed with their number. */
	static String menuLabel(int index, WorkspaceSession ws) {
		// For example, index 0 with name "Docs" gives "1  Docs", while index 9, the tenth
		// workspace, gives just "Docs".
		return index < 9 ? (index + 1) + "  " + ws.getName() : ws.getName();
	}

	private JMenu recentMenu() {
		JMenu recent = new JMenu(Messages.getMessage("workspace.menu.recent"));
		for (WorkspaceDescriptor descriptor : manager.getRecentRecords()) {
			String id = descriptor.getId();
			JMenuItem item = createMenuItem(descriptor.getName(),
					null, true, e -> manager.reopenRecent(id));
			item.setIcon(WorkspaceAccentMenu.dotIcon(descriptor.getAccent()));
			recent.add(item);
		}
		// With no recent records, the submenu stays in the menu but is disabled.
		recent.setEnabled(recent.getItemCount() > 0);
		return recent;
	}

	private JMenu colorMenu() {
		JMenu color = new JMenu(Messages.getMessage("workspace.menu.color"));
		WorkspaceSession current = manager.findWorkspace(scope.getId());
		// If the scope's id no longer resolves to a workspace, an empty, disabled submenu is
		// returned.
		if (current == null) {
			color.setEnabled(false);
			return color;
		}
		color.setIcon(WorkspaceAccentMenu.dotIcon(current.getAccent()));
		WorkspaceAccentMenu.buildAccentMenu(manager, current, null).forEach(color::add);
		return color;
	}

	private void renameWorkspace() {
		WorkspaceSession current = manager.findWorkspace(scope.getId());
		if (current == null) {
			return;
		}
		Object answer = javax.swing.JOptionPane.showInputDialog(windowSupplier.get(),
				Messages.getMessage("workspace.rename.prompt"),
				Messages.getMessage("workspace.rename.title"),
				javax.swing.JOptionPane.PLAIN_MESSAGE, null, null, current.getName());
		// showInputDialog returns null on cancel, and the workspace then keeps its name.
		if (answer != null) {
			manager.renameWorkspace(current.getId(), answer.toString());
		}
	}

	private void closeWorkspace() {
		// The workspace is closed directly only when more than one user workspace exists.
		// Otherwise the manager dialog opens with this workspace selected, so the menu never
		// closes the last one itself.
		if (manager.countUserWorkspaces() > 1) {
			manager.closeWorkspace(scope.getId());
		} else {
			WorkspaceManagerDialog.showWithSelection(windowSupplier.get(), manager, scope.getId());
		}
	}

	private void openFolder() {
		String path = WorkspaceManagerDialog.chooseFolder(windowSupplier.get());
		// A null path from the folder chooser opens nothing.
		if (path != null) {
			manager.openPath(path);
		}
	}

	private static JMenuItem createMenuItem(String text, KeyStroke accelerator, boolean enabled,
			ActionListener action) {
		JMenuItem item = new NoKeyBindingMenuItem(text);
		item.setAccelerator(accelerator);
		item.setEnabled(enabled);
		item.addActionListener(action);
		return item;
	}

	private static final class NoKeyBindingMenuItem extends JMenuItem {

		NoKeyBindingMenuItem(String text) {
			super(text);
		}

		@Override
		protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
			// When KeyBindings.isAltGraphCharacterEvent flags the event, the item returns false
			// without running the normal binding, so its accelerator does not fire for that event.
			return !KeyBindings.isAltGraphCharacterEvent(e) && super.processKeyBinding(ks, e, condition, pressed);
		}
	}

	private static final class NoKeyBindingRadioMenuItem extends JRadioButtonMenuItem {

		NoKeyBindingRadioMenuItem(String text) {
			super(text);
		}

		@Override
		protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
			// Applies the same AltGr filter as NoKeyBindingMenuItem, here for the workspace list's
			// radio items.
			return !KeyBindings.isAltGraphCharacterEvent(e) && super.processKeyBinding(ks, e, condition, pressed);
		}
	}
}
