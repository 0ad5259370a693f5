package dev.brivezo.commander.workspace;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import lombok.extern.slf4j.Slf4j;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.sound.SoundManager;

/**
 * The workspace switcher: an overlay that cycles through the user workspaces.
 * <p>
 * While the shortcut's modifiers are held, further taps move the selection; releasing them,
 * Enter, Space or a click switches to the selected workspace, while Escape or losing focus
 * cancels. Held for a little longer, the switcher shows the workspaces as a row of tilted
 * pictures in a borderless window over the main window's content area, with the selected
 * workspace's name, shortcut and state below it.
 * <p>
 * Appearance and motion are owned by {@link SwitcherPanel}.
 */
@Singleton
@Slf4j
public class WorkspaceSwitcher {

	/** State machine: idle, armed by a tap, visible, or running the commit animation. */
	private enum SwitcherState { CLOSED, ARMED, SHOWN, COMMITTING }

	/** Y-axis tilt applied to non-centered pictures. */
	private static final double tiltRadians = Math.toRadians(58);
	/** Fallback accent for workspaces without their own. */
	private static final Color defaultAccent = new Color(0x5B8CFF);

	@Inject
	private WorkspaceManager workspaces;

	@Inject(optional = true)
	private SoundManager soundPlayer;

	private SwitcherState state = SwitcherState.CLOSED;

	/** The frame the switcher belongs to; null while {@link SwitcherState#CLOSED}. */
	private JFrame owner;
	/** Modifier mask to confirm on, copied from the activation shortcut; 0 means "never by release". */
	private int modifiers;
	/** One entry per user workspace; the index matches the bring-forward shortcut number. */
	private final List<SwitcherEntry> entries = new ArrayList<>();
	/** Index of the picture in the foreground. */
	private int selectedIndex;
	/** Index of the current workspace when the tap-cycle started. */
	private int initialIndex;

	private Timer armTimer;
	private Timer animationTimer;
	private JWindow window;
	private SwitcherPanel panel;
	/** Screen area the switcher window covers. */
	private Rectangle bounds;
	/** The hold threshold passed while the panel was still being prepared in the background. */
	private boolean pendingShow;

	private final WindowFocusListener focusLostListener = new WindowAdapter() {
		@Override
		public void windowLostFocus(WindowEvent e) {
			dismiss(); // the tap-cycle cannot survive losing sight of the main window
		}
	};

	/**
	 * @return true while a tap cycle is still in progress.
	 */
	public boolean isActive() {
		return state != SwitcherState.CLOSED;
	}

	/**
	 * Starts in-window tap cycling, or advances the already started one.
	 *
	 * @return true when the event was consumed; callers must swallow such events.
	 */
	public boolean open(JFrame frame, KeyEvent triggerEvent, int direction) {
		if (state == SwitcherState.COMMITTING) {
			return true; // the run-out animation owns the window; swallow anything meanwhile
		}
		if (state != SwitcherState.CLOSED) {
			moveSelection(direction); // subsequent taps move in the one consistent direction
			return true;
		}
		if (frame == null || workspaces.countUserWorkspaces() < 2) {
			return false;
		}

		owner = frame;
		// Shift is left out: it only reverses the direction, releasing it must not confirm
		modifiers = triggerEvent.getModifiersEx() & ~InputEvent.SHIFT_DOWN_MASK;
		Rectangle content = contentBounds(frame);
		double deviceScale = deviceScale(frame);
		// Device-pixel width of the captures: the card width × 1.06 × the render scale, kept
		// within 320..2560. Example: a 1600×900 content area gives a card 672 wide; 672 × 1.06 ×
		// 2.0 ≈ 1425.
		int pictureWidth = content == null ? 1280
				: Math.max(320, Math.min(2560, (int) Math.round(switcherSize(content.width, content.height)[0] * 1.06 * deviceScale)));
		loadEntries(pictureWidth);
		// Re-checked here because entries come from getUserWorkspaces, not from the earlier count.
		if (entries.size() < 2) { // a single window is not worth an overlay
			entries.clear();
			owner = null;
			return false;
		}
		// the first tap selects the neighbouring picture, the following ones continue the tour
		selectedIndex = Math.floorMod(initialIndex + direction, entries.size());
		state = SwitcherState.ARMED;
		owner.addWindowFocusListener(focusLostListener);
		openPanel(content, deviceScale);

		if (modifiers == 0) { // no modifier held to release - show right away
			onArmed();
		} else { // shown only once the modifiers are held for 110 ms
			armTimer = new Timer(110, e -> onArmed());
			armTimer.setRepeats(false);
			armTimer.start();
		}
		return true;
	}

	/**
	 * Navigates the open tap-cycle; consumes every key event while it is active.
	 *
	 * @return true when the event was consumed; callers must swallow such events.
	 */
	public boolean handleKey(KeyEvent e) {
		if (state == SwitcherState.CLOSED) {
			return false;
		}
		if (state == SwitcherState.COMMITTING) {
			return true; // the run-out animation owns the window; swallow anything meanwhile
		}
		if (e.getID() == KeyEvent.KEY_RELEASED) {
			// confirm only on the release that breaks the combination - releasing one modifier
			// of a multi-modifier combination is enough
			if (modifiers != 0 && (e.getModifiersEx() & modifiers) != modifiers) {
				// Example: the combination is Ctrl+Alt. Releasing Alt leaves only Ctrl, so the
				// masked bits no longer equal the stored mask and the selection is confirmed.
				confirm();
			}
			return true; // nothing else reaches an app mid-switch
		}
		if (e.getID() != KeyEvent.KEY_PRESSED) {
			return true;
		}
		switch (e.getKeyCode()) {
			case KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_CLOSE_BRACKET ->
					moveSelection(1);
			case KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_PAGE_UP, KeyEvent.VK_OPEN_BRACKET ->
					moveSelection(-1);
			case KeyEvent.VK_TAB -> moveSelection(e.isShiftDown() ? -1 : 1);
			case KeyEvent.VK_HOME -> selectIndex(0);
			case KeyEvent.VK_END -> selectIndex(entries.size() - 1);
			case KeyEvent.VK_ENTER, KeyEvent.VK_SPACE -> confirm();
			case KeyEvent.VK_ESCAPE -> dismiss();
			default -> {
				// 1-9 on the main row or the number pad pick a workspace directly
				int keyCode = e.getKeyCode();
				// Key 1 maps to index 0, matching the entries' order. Digits beyond the last
				// workspace are ignored below.
				int digit = keyCode >= KeyEvent.VK_1 && keyCode <= KeyEvent.VK_9 ? keyCode - KeyEvent.VK_1
						: keyCode >= KeyEvent.VK_NUMPAD1 && keyCode <= KeyEvent.VK_NUMPAD9 ? keyCode - KeyEvent.VK_NUMPAD1 : -1;
				if (digit >= 0 && digit < entries.size()) {
					selectIndex(digit);
				}
			}
		}
		return true;
	}

	private void moveSelection(int step) {
		// Wraps around at both ends. With 5 entries, +1 from index 4 goes to 0, and -1 from 0 goes
		// to 4.
		selectIndex(Math.floorMod(selectedIndex + step, entries.size()));
	}

	/** Brings another picture to the front. */
	private void selectIndex(int index) {
		// Re-selecting the current card does nothing, so it gets no flare and no tick sound. While
		// armed only the index changes; nothing is drawn yet.
		if (index == selectedIndex || index < 0 || index >= entries.size()) {
			return;
		}
		selectedIndex = index;
		if (state == SwitcherState.SHOWN) {
			panel.beginSweep();
			playCue(SoundManager.BuiltInSound.WORKSPACE_TICK);
			startAnimation();
		}
	}

	/** Switches to the picture in the foreground - at once when armed, after the commit animation when shown. */
	private void confirm() {
		if (state == SwitcherState.ARMED) {
			// never shown - a clean instant switch, no animation to wind down
			String target = entries.get(selectedIndex).workspaceId;
			// The target id is read before reset(), which clears the entries. reset also removes
			// the focus listener and closes the window before the workspace is activated.
			reset();
			workspaces.activateWorkspace(target);
			return;
		}
		if (state != SwitcherState.SHOWN) {
			return;
		}
		// The picture grows to fill the window; the switcher swallows input until it is done.
		state = SwitcherState.COMMITTING;
		// COMMITTING is set first, so advanceFrame takes the commit branch from the next tick on.
		panel.commitProgress = 0;
		// Puts the spring at rest on the selection, so the flat card grows from the centre, not
		// from a moving row.
		panel.position = selectedIndex; // the commit animation starts from the selected picture
		playCue(SoundManager.BuiltInSound.WORKSPACE_SELECT);
		startAnimation();
	}

	/** The commit animation has finished - actually switch the workspace. */
	private void finishCommit() {
		String target = entries.get(selectedIndex).workspaceId;
		// Same order as the instant switch: read the id, tear down, then activate.
		reset();
		workspaces.activateWorkspace(target);
	}

	/** Tears the modal down without switching workspaces. */
	private void dismiss() {
		if (state == SwitcherState.CLOSED) {
			return;
		}
		reset();
	}

	private void reset() {
		// CLOSED is set first. Every callback checks state or compares against the panel field,
		// which is cleared below.
		state = SwitcherState.CLOSED;
		if (armTimer != null) {
			armTimer.stop();
			armTimer = null;
		}
		if (animationTimer != null) {
			animationTimer.stop();
			animationTimer = null;
		}
		if (owner != null) {
			owner.removeWindowFocusListener(focusLostListener);
		}
		if (window != null) {
			window.setVisible(false);
			window.dispose();
			window = null;
		}
		if (panel != null) {
			panel.stopped = true; // cut the lazy dressing and the glow loop short
		}
		panel = null;
		bounds = null;
		pendingShow = false;
		owner = null;
		entries.clear();
	}

	/**
	 * Resumes the animation timer if it has stopped; it stops itself once nothing is in motion.
	 */
	private void startAnimation() {
		if (animationTimer != null && !animationTimer.isRunning()) {
			// Back-dates the last frame by one 15 ms tick. The first tick after a restart then
			// advances by one frame instead of the whole idle time.
			panel.lastFrameTime = System.nanoTime() - 15_000_000L;
			animationTimer.start();
		}
	}

	/** Plays a switcher cue when a sound player is available. */
	private void playCue(SoundManager.BuiltInSound cue) {
		if (soundPlayer != null) {
			soundPlayer.play(cue.getSoundId());
		}
	}

	/** Builds the entries with rendered pictures, captions and accents. */
	private void loadEntries(int pictureWidth) {
		entries.clear();
		initialIndex = 0;
		List<WorkspaceSession> userWorkspaces = workspaces.getUserWorkspaces();
		// Entry i is built from workspace i, so entries.get(i).index == i. Code elsewhere uses the
		// list position and the index interchangeably.
		for (int index = 0; index < userWorkspaces.size(); index++) {
			WorkspaceSession session = userWorkspaces.get(index);
			BufferedImage picture = null;
			// A failed capture is logged and the card falls back to the generated placeholder.
			if (session.getWindow() != null) {
				try {
					picture = session.getWindow().captureSnapshot(pictureWidth);
				} catch (RuntimeException e) {
					log.debug("No picture of workspace [{}]: {}", session.getName(), e.toString());
				}
			}
			String[] pictureCaption = null;
			if (picture == null) {
				try {
					pictureCaption = workspaces.getCaptionArgs(session); // only missing art needs it
				} catch (RuntimeException e) {
					log.debug("No caption for workspace [{}]: {}", session.getName(), e.toString());
				}
			}
			Color explicitAccent = WorkspaceAccents.toColor(session.getAccent());
			entries.add(new SwitcherEntry(
					session.getId(),
					session.getName(),
					index,
					explicitAccent == null ? defaultAccent : explicitAccent,
					picture,
					pictureCaption == null ? null : pictureCaption[0],
					pictureCaption == null ? null : pictureCaption[1],
					workspaces.isActive(session),
					workspaces.isOpen(session)));
			// With no active workspace the start stays at 0. If several report active, the last
			// one wins.
			if (workspaces.isActive(session)) {
				initialIndex = index; // remember where to start
			}
		}
	}

	/** The main window's content area in screen coordinates; null when it is not on screen or too small. */
	private static Rectangle contentBounds(JFrame frame) {
		JRootPane root = frame.getRootPane();
		if (!root.isShowing()) {
			return null; // there is nothing to overlay
		}
		Point origin = root.getLocationOnScreen();
		Rectangle area = new Rectangle(origin.x, origin.y, root.getWidth(), root.getHeight());
		// Areas under 200×150 get no overlay.
		return area.width < 200 || area.height < 150 ? null : area;
	}

	/** The main window's render scale; 1.0 when it is unknown. */
	private static double deviceScale(JFrame frame) {
		double scale = frame.getGraphicsConfiguration().getDefaultTransform().getScaleX();
		return scale <= 0 ? 1.0 : scale;
	}

	/**
	 * The size of the centred card for a content area: 42% of the width within 240..760 pixels,
	 * an aspect ratio within 0.45..0.8, and never taller than half the area.
	 */
	private static double[] switcherSize(int width, int height) {
		// Example, 1600×900: aspect 0.5625 and width min(760, 672) = 672, giving a 672×378 card.
		// Example, 2000×600: aspect clamps to 0.45 and width to 760. But 760 × 0.45 = 342 exceeds
		// half the height (300), so the card becomes 666.7×300.
		double aspect = Math.max(0.45, Math.min(0.8, (double) height / width));
		double cardWidth = Math.max(240.0, Math.min(760.0, width * 0.42));
		if (cardWidth * aspect > height * 0.5) {
			cardWidth = height * 0.5 / aspect;
		}
		return new double[] { cardWidth, cardWidth * aspect };
	}

	/**
	 * Creates the panel and prepares it on a worker thread: the backdrop, the glow and the dressing
	 * of the cards around the start and the selection first, the remaining cards nearest-first.
	 */
	private void openPanel(Rectangle area, double deviceScale) {
		if (area == null) {
			return;
		}
		// The backdrop is the picture of the workspace the cycle started from.
		SwitcherPanel newPanel = new SwitcherPanel(area.width, area.height, deviceScale, entries.get(initialIndex).picture);
		newPanel.position = initialIndex;
		panel = newPanel;
		bounds = area;
		// Cards within four places of both the start and the selection are dressed before the
		// first show, so the visible row is not missing cards.
		int first = Math.min(initialIndex, selectedIndex) - 4;
		int last = Math.max(initialIndex, selectedIndex) + 4;
		List<SwitcherEntry> near = entries.stream()
				.filter(entry -> entry.index >= first && entry.index <= last)
				.toList();
		// The rest are dressed nearest the selection first. They are the next to scroll into view.
		List<SwitcherEntry> rest = entries.stream()
				.filter(entry -> entry.index < first || entry.index > last)
				.sorted(Comparator.comparingInt((SwitcherEntry entry) -> Math.abs(entry.index - selectedIndex)))
				.toList();
		Color accent = entries.get(selectedIndex).accent;
		Thread.ofVirtual().name("workspace-switcher").start(() -> {
			BufferedImage glow;
			try {
				glow = newPanel.renderBackdrop(near, accent);
			} catch (RuntimeException e) {
				log.warn("Could not prepare the workspace switcher: {}", e.toString());
				// If preparation fails, the panel never becomes ready and no window is shown. A
				// held modifier still confirms on release, in the armed state. Without a modifier
				// nothing else would finish the cycle, so it confirms here. The panel check
				// ignores a switcher that has since been reset or reopened.
				SwingUtilities.invokeLater(() -> {
					if (panel == newPanel && modifiers == 0) {
						confirm(); // no overlay will come and no modifier will be released
					}
				});
				return;
			}
			// The glow is installed on the EDT. pendingShow means the hold threshold passed while
			// the worker was busy, so the window is shown now.
			SwingUtilities.invokeLater(() -> {
				if (panel == newPanel) {
					newPanel.storeGlow(accent, glow);
					if (pendingShow) {
						showWindow();
					}
				}
			});
			// Cards outside the near range are dressed after the window can appear. The stopped
			// flag is checked between cards, so a reset ends the loop early.
			for (SwitcherEntry entry : rest) {
				if (newPanel.stopped) {
					return;
				}
				newPanel.buildDressing(entry);
				// repaintEntry ignores cards of a torn-down panel and cards too far from the row's
				// position.
				SwingUtilities.invokeLater(() -> newPanel.repaintEntry(entry));
			}
		});
	}

	/** The hold threshold has passed: show the window as soon as the panel is ready. */
	private void onArmed() {
		armTimer = null;
		pendingShow = true;
		// If the panel is still being prepared, pendingShow lets the worker's callback show it
		// later.
		if (panel != null && panel.ready) {
			showWindow();
		} else if (panel == null && modifiers == 0) {
			confirm(); // nothing to show and no modifier to release: switch at once
		}
	}

	private void showWindow() {
		// Can be reached from a worker callback after the cycle ended or was confirmed, so every
		// precondition is checked again.
		if (state != SwitcherState.ARMED || owner == null || !owner.isShowing() || panel == null || !panel.ready) {
			return;
		}
		window = new JWindow(owner);
		// The main window keeps focus, so key events still reach handleKey and the focus-lost
		// listener does not fire.
		window.setFocusableWindowState(false); // the main window keeps the keyboard
		window.setAutoRequestFocus(false);
		window.setBounds(bounds);
		window.setContentPane(panel);
		window.setVisible(true);
		state = SwitcherState.SHOWN;
		playCue(SoundManager.BuiltInSound.WORKSPACE_OPEN);
		// 15 ms ticks, about 66 frames per second.
		animationTimer = new Timer(15, e -> panel.advanceFrame());
		animationTimer.start();
	}

	/** Wraps text at word boundaries into at most {@code maxLines} lines, ending a cut-off text with "...". */
	static List<String> wrapText(String text, FontMetrics metrics, int maxWidth, int maxLines) {
		List<String> lines = new ArrayList<>();
		// Whitespace runs collapse to single spaces. A blank text gives an empty list, as does
		// maxLines 0.
		String rest = text.replaceAll("\\s+", " ").strip();
		while (!rest.isEmpty() && lines.size() < maxLines) {
			int end = fittingLength(rest, metrics, maxWidth);
			if (end < rest.length()) {
				// The line breaks at the last space before the overflow. With no space, the word
				// itself is cut at the width limit.
				int space = rest.lastIndexOf(' ', end);
				if (space > 0) {
					end = space;
				}
			}
			lines.add(rest.substring(0, end).strip());
			rest = rest.substring(end).strip();
		}
		// Remaining text means the last line is cut. Code points are dropped until "..." fits; a
		// very narrow width can leave only "...".
		if (!rest.isEmpty() && !lines.isEmpty()) {
			String last = lines.get(lines.size() - 1);
			while (!last.isEmpty() && metrics.stringWidth(last + "...") > maxWidth) {
				last = last.substring(0, last.offsetByCodePoints(last.length(), -1));
			}
			lines.set(lines.size() - 1, last.strip() + "...");
		}
		return lines;
	}

	/** The length of the longest prefix that fits into {@code maxWidth}; at least one code point. */
	private static int fittingLength(String text, FontMetrics metrics, int maxWidth) {
		// Always at least one code point, even one wider than maxWidth, so wrapText always makes
		// progress. The text must not be empty.
		int end = text.offsetByCodePoints(0, 1);
		while (end < text.length()) {
			int next = text.offsetByCodePoints(end, 1);
			if (metrics.stringWidth(text.substring(0, next)) > maxWidth) {
				break;
			}
			end = next;
		}
		return end;
	}

	/** The union of two rectangles, either of which may be null. */
	private static Rectangle unionBounds(Rectangle first, Rectangle second) {
		if (first == null) {
			// A lone second rectangle is copied, so the result never aliases it.
			return second == null ? null : new Rectangle(second);
		}
		return second == null ? first : first.union(second);
	}

	/** Scales an image so that it covers the given size, keeping its aspect ratio. */
	private static BufferedImage scaleToCover(BufferedImage image, int width, int height) {
		// Example: 1600×900 covering 800×600 gives factor max(0.5, 0.667), so the image becomes
		// 1067×600. buildDressing centres it horizontally and the sides are clipped.
		double factor = Math.max((double) width / image.getWidth(), (double) height / image.getHeight());
		int scaledWidth = Math.max(1, (int) Math.round(image.getWidth() * factor));
		int scaledHeight = Math.max(1, (int) Math.round(image.getHeight() * factor));
		if (scaledWidth == image.getWidth() && scaledHeight == image.getHeight()) {
			return image;
		}
		return halveTo(image, scaledWidth, scaledHeight);
	}

	/** Scales an image to the given size in bilinear steps of at most one half each. */
	private static BufferedImage halveTo(BufferedImage image, int width, int height) {
		BufferedImage current = image;
		int currentWidth = image.getWidth();
		int currentHeight = image.getHeight();
		do {
			// Halves while the half is still at least the target, then lands on the target.
			// Example: 2000 → 1000 → 500 → 300. An enlargement is done in one step.
			currentWidth = currentWidth / 2 >= width ? currentWidth / 2 : width;
			currentHeight = currentHeight / 2 >= height ? currentHeight / 2 : height;
			BufferedImage step = new BufferedImage(currentWidth, currentHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = step.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(current, 0, 0, currentWidth, currentHeight, null);
			g2.dispose();
			current = step;
		} while (currentWidth != width || currentHeight != height);
		return current;
	}

	/** Draws an image scaled into a new image of the given size and type. */
	private static BufferedImage drawScaled(BufferedImage image, int width, int height, int type) {
		BufferedImage scaled = new BufferedImage(width, height, type);
		Graphics2D g2 = scaled.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, 0, 0, width, height, null);
		g2.dispose();
		return scaled;
	}

	/** A cheap blur: shrinks the image a lot and scales it back up part of the way. */
	private static BufferedImage blurThumbnail(BufferedImage image) {
		// Example, 1425×800: shrunk to 101×57, then to 50×28, then drawn back up at 404×228. The
		// roughly 3.5× net reduction is the blur.
		int smallWidth = Math.max(8, image.getWidth() / 14);
		int smallHeight = Math.max(8, image.getHeight() / 14);
		return drawScaled(halveTo(halveTo(image, smallWidth, smallHeight), Math.max(4, smallWidth / 2), Math.max(4, smallHeight / 2)),
				smallWidth * 4, smallHeight * 4, BufferedImage.TYPE_INT_RGB);
	}

	/** Draws a device-resolution image unscaled, at the device position of (x, y). */
	private static void drawAtOffset(Graphics2D g2, BufferedImage image, double x, double y) {
		AffineTransform transform = g2.getTransform();
		Shape clip = g2.getClip();
		double deviceX = transform.getScaleX() * x + transform.getTranslateX();
		double deviceY = transform.getScaleY() * y + transform.getTranslateY();
		// Draws at an identity transform so device-resolution images are not resampled. The
		// position is rounded to whole device pixels.
		g2.setTransform(new AffineTransform());
		if (clip != null) {
			// The clip is carried into device space as its bounding rectangle.
			g2.setClip(transform.createTransformedShape(clip).getBounds());
		}
		g2.drawImage(image, (int) Math.round(deviceX), (int) Math.round(deviceY), null);
		g2.setTransform(transform);
		g2.setClip(clip);
	}

	/** The gloss strip of the selection flare: transparent at the ends, light in the middle. */
	private static BufferedImage createGlossImage() {
		BufferedImage image = new BufferedImage(128, 4, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		// The cyclic gradient runs transparent → light → transparent across the 128 pixels,
		// peaking at 64.
		g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 0), 64, 0, new Color(255, 255, 255, 64), true));
		g2.fillRect(0, 0, 128, 4);
		g2.dispose();
		return image;
	}

	/** Runs a drawing action with the given opacity, clamped to 0..1. */
	private static void withComposite(Graphics2D g2, double alpha, Runnable drawing) {
		Composite base = g2.getComposite();
		g2.setComposite(AlphaComposite.SrcOver.derive((float) Math.max(0.0, Math.min(1.0, alpha))));
		drawing.run();
		g2.setComposite(base);
	}

	private static Color withAlpha(Color color, int alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
	}

	private static double easeOutCubic(double t) {
		return 1.0 - Math.pow(1.0 - t, 3.0);
	}

	private static double easeInCubic(double t) {
		return t * t * t;
	}

	private static double easeInOutCubic(double t) {
		return t < 0.5 ? 4.0 * t * t * t : 1.0 - Math.pow(-2.0 * t + 2.0, 3.0) / 2.0;
	}

	/** One workspace in the switcher. */
	private static final class SwitcherEntry {
		final String workspaceId;
		final String label;
		final int index;
		final Color accent;
		/** The workspace's picture at the switcher's size; null when there is none. */
		final BufferedImage picture;
		/** Caption and sub-caption drawn on a card without a picture; either may be null. */
		final String caption;
		final String subCaption;
		final boolean current;
		final boolean onScreen;
		/** The card's artwork, built on a worker thread. {@code hitBounds} is written by the
		 *  painter each frame and read by the mouse listener. */
		volatile Dressing dressing;
		/**
		 * hitBounds is not volatile; the painter and the mouse listener both use it from Swing's
		 * event thread.
		 */
		Rectangle hitBounds;

		SwitcherEntry(String workspaceId, String label, int index, Color accent,
		              BufferedImage picture, String caption, String subCaption, boolean current,
		              boolean onScreen) {
			this.workspaceId = workspaceId;
			this.label = label;
			this.index = index;
			this.accent = accent;
			this.picture = picture;
			this.caption = caption;
			this.subCaption = subCaption;
			this.current = current;
			this.onScreen = onScreen;
		}
	}

	/**
	 * Per-card artwork in device pixels: the card in three miplevels, its faded reflection in
	 * matching miplevels, and the halo drawn around the selected card.
	 */
	private record Dressing(BufferedImage[] faces, BufferedImage[] reflections,
	                        BufferedImage halo) {

		BufferedImage face() {
			return faces[0];
		}

		BufferedImage reflection() {
			return reflections[0];
		}

		/** The smallest miplevel that is still about as wide as the card on screen. */
		int level(double cardWidth) {
			int level = 0;
			// Example with face widths 1425, 712 and 356 for a card 500 device pixels wide: level
			// 1 fits (712 × 1.1 ≥ 500), but level 2 does not (356 × 1.1 < 500). The result is
			// level 1.
			while (level + 1 < faces.length && cardWidth <= faces[level + 1].getWidth() * 1.1) {
				level++;
			}
			return level;
		}
	}

	/** Projection parameters of one card at a given offset from the centre. */
	private record Pose(double width, double height, double focal, double offset, double depth,
	                    double cos, double sin, double near, double sign, double distance) {
	}

	/**
	 * The modal's contents: the backdrop, the glow behind the row, the row of cards, the
	 * selected workspace's label and the position indicator. Cards away from the centre are
	 * tilted and drawn column by column in perspective. Animation ticks repaint only the areas
	 * that changed.
	 */
	private final class SwitcherPanel extends JComponent {

		final int panelWidth;
		final int panelHeight;
		final double scale;
		/** The picture of the workspace the switcher started from; may be null. */
		final BufferedImage backdrop;
		final double itemWidth;
		final double itemHeight;
		/** The area of the glow behind the row. */
		final Rectangle glowBounds;
		BufferedImage blurredBackdrop;
		/** The unblurred backdrop, faded out while the panel appears. */
		BufferedImage sharpBackdrop;
		/** The backdrop and the first glow are in place. */
		boolean ready;
		volatile boolean stopped;
		/** Rendered glows by accent; only the current and the previous one are kept. */
		final Map<Color, BufferedImage> glowImages = new HashMap<>();
		Color currentAccent;
		Color previousAccent;
		double crossfadeProgress = 1.0;  // 0 -> 1 glow cross-fade after an accent change
		final AtomicReference<Color> pendingAccent = new AtomicReference<>();
		final AtomicBoolean glowRunning = new AtomicBoolean();
		final BufferedImage glossImage = createGlossImage();
		/** Current (animated) position in the row, in cards, and its velocity. */
		double position;
		double velocity;
		double enterProgress = 0.0;      // 0 -> 1, sharp backdrop fades out, blurred one in
		double commitProgress;           // 0 -> 1 while the chosen picture grows to fill the panel
		double sweepProgress = 1.0;      // 0 -> 1 flare sweep when the selection changes (1 = idle)
		/** The label area must be repainted on the next tick. */
		boolean labelAreaPending;
		long lastFrameTime = System.nanoTime();

		SwitcherPanel(int width, int height, double scale, BufferedImage backdrop) {
			this.panelWidth = width;
			this.panelHeight = height;
			this.scale = scale <= 0 ? 1.0 : scale;
			this.backdrop = backdrop;
			double[] size = switcherSize(width, height);
			this.itemWidth = size[0];
			this.itemHeight = size[1];
			// the glow area: 80% of the width and 78% of the height, centred on the row
			int areaWidth = (int) Math.round(width * 0.8);
			int areaHeight = (int) Math.round(height * 0.78);
			// Example, 1600×900: anchor 387, area 1280×702 with its top at 36, so the glow sits at
			// (160, 36). A top above the panel is clamped to 0 and the height shortened to match.
			int areaTop = (int) Math.round(anchorY() - areaHeight / 2.0);
			glowBounds = new Rectangle(
					(width - areaWidth) / 2,
					Math.max(0, areaTop),
					areaWidth,
					Math.min(areaHeight, height - Math.max(0, areaTop)));
			setOpaque(true);

			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mouseWheelMoved(MouseWheelEvent e) {
					if (state == SwitcherState.SHOWN && e.getWheelRotation() != 0) {
						moveSelection(e.getWheelRotation() > 0 ? 1 : -1);
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					if (state != SwitcherState.SHOWN) {
						return;
					}
					// Clicking a picture selects and confirms it; the front-most one wins where cards overlap.
					SwitcherEntry hit = entries.stream()
							.filter(entry -> entry.hitBounds != null && entry.hitBounds.contains(e.getPoint()))
							.min(Comparator.comparingDouble(entry -> Math.abs(entry.index - position)))
							.orElse(null);
					// Only the cards as last painted count. A click outside them cancels.
					if (hit == null) {
						dismiss(); // a click beside the cards closes the switcher
					} else {
						selectIndex(hit.index);
						confirm();
					}
				}
			};
			addMouseListener(mouse);
			addMouseWheelListener(mouse);
		}

		/**
		 * Runs on a worker thread: renders the backdrops and the dressing of the near cards, and
		 * returns the glow for the given accent.
		 */
		BufferedImage renderBackdrop(List<SwitcherEntry> near, Color accent) {
			int out = scaledWidth(), outH = scaledHeight();
			this.blurredBackdrop = drawScaled(
					buildVignettedBackdrop(backdrop == null ? null : blurThumbnail(backdrop)),
					out, outH, BufferedImage.TYPE_INT_RGB);
			if (backdrop != null) {
				this.sharpBackdrop = drawScaled(backdrop, out, outH, BufferedImage.TYPE_INT_RGB);
			}
			for (SwitcherEntry entry : near) {
				buildDressing(entry);
			}
			return renderGlow(accent);
		}

		/** Installed on the EDT once the panel has been prepared. */
		void storeGlow(Color accent, BufferedImage glow) {
			glowImages.put(accent, glow);
			this.currentAccent = accent;
			this.ready = true;
			// The selection may have moved while the panel was being prepared, so the glow for the
			// current selection is requested now.
			selectAccent(entries.get(selectedIndex).accent);
		}

		/** Marks one card dirty after its dressing came back from the worker thread. */
		void repaintEntry(SwitcherEntry entry) {
			// 5.6 cards covers the 4.6 drawing range plus one card of travel.
			if (panel == this && Math.abs(entry.index - position) <= 5.6) {
				repaint(paddedBounds(entry.index - position));
			}
		}

		int scaledWidth() {
			return (int) Math.round(panelWidth * scale);
		}

		int scaledHeight() {
			return (int) Math.round(panelHeight * scale);
		}

		/** The generated backdrop: a dimmed, vignetted capture or a dark fill - rendered at a
		 *  capped size and scaled up afterwards. */
		private BufferedImage buildVignettedBackdrop(BufferedImage blurredSource) {
			int backdropWidth = Math.min(640, panelWidth);
			int backdropHeight = Math.max(1, (int) Math.round(panelHeight * (double) backdropWidth / panelWidth));
			BufferedImage backdrop = new BufferedImage(backdropWidth, backdropHeight,
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = backdrop.createGraphics();
			try {
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2.setColor(new Color(0x0B0D12));
				g2.fillRect(0, 0, backdropWidth, backdropHeight);
				if (blurredSource != null) {
					g2.drawImage(blurredSource, 0, 0, backdropWidth, backdropHeight, null);
				}
				g2.setColor(new Color(6, 8, 14, 150)); // dim the whole backdrop
				g2.fillRect(0, 0, backdropWidth, backdropHeight);

				float centerX = backdropWidth / 2f;
				g2.setPaint(new RadialGradientPaint(
						new Point2D.Float(centerX, backdropHeight / 2f), (float) Math.hypot(centerX, backdropHeight / 2f),
						new float[] { 0.55f, 1f },
						new Color[] { new Color(0, 0, 0, 0), new Color(0, 0, 0, 150) },
						MultipleGradientPaint.CycleMethod.NO_CYCLE));
				g2.fillRect(0, 0, backdropWidth, backdropHeight);
			} finally {
				g2.dispose();
			}
			return backdrop;
		}

		/** The accent-coloured glow behind the row, in device pixels. */
		private BufferedImage renderGlow(Color accent) {
			int glowOutWidth = Math.max(1, (int) Math.round(glowBounds.width * scale));
			int glowOutHeight = Math.max(1, (int) Math.round(glowBounds.height * scale));
			BufferedImage glow = new BufferedImage(glowOutWidth, glowOutHeight, BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D g2 = glow.createGraphics();
			try {
				// a circle squeezed vertically into the glow area
				g2.scale(1.0, (double) glowOutHeight / glowOutWidth);
				// The ellipse is drawn as a circle in a vertically squeezed space: square
				// width×width, scaled by height/width.
				float glowRadius = glowOutWidth / 2f;
				g2.setPaint(new RadialGradientPaint(
						new Point2D.Float(glowRadius, glowRadius), glowRadius,
						new float[] { 0f, 0.55f, 1f },
						new Color[] { withAlpha(accent, 125), withAlpha(accent, 55), withAlpha(accent, 0) }));
				g2.fill(new Ellipse2D.Float(0, 0, glowOutWidth, glowOutWidth));
			} finally {
				g2.dispose();
			}
			return glow;
		}

		/** The selection moved to a new card: a soft flare crosses it. */
		void beginSweep() {
			sweepProgress = 0;
			labelAreaPending = true;
			selectAccent(entries.get(selectedIndex).accent);
		}

		/** Switches the glow - at once when it is cached, after a background render otherwise. */
		private void selectAccent(Color accent) {
			if (accent.equals(currentAccent)) {
				return;
			}
			if (glowImages.containsKey(accent)) {
				switchAccent(accent);
			} else {
				requestGlow(accent);
			}
		}

		/** Requests a glow render; of requests that follow each other closely, only the most
		 *  recent accent is rendered. */
		private void requestGlow(Color accent) {
			pendingAccent.set(accent);
			// Only one glow worker runs at a time. Later requests just replace the pending accent.
			if (glowRunning.compareAndSet(false, true)) {
				Thread.ofVirtual().name("workspace-switcher-glow")
						.start(this::runGlowRender);
			}
		}

		/** Runs on a worker thread: renders the pending accent after a 60 ms pause and hands it to
		 *  the EDT; renders again while newer accents keep arriving. */
		private void runGlowRender() {
			try {
				while (!stopped) {
					// The 60 ms pause lets a burst of selection changes settle, so only the last
					// accent is rendered.
					Thread.sleep(60);
					Color accent = pendingAccent.get();
					BufferedImage glow = renderGlow(accent);
					SwingUtilities.invokeLater(() -> applyGlow(accent, glow));
					// If no newer accent came in during the render, the worker is done. Otherwise
					// the loop sleeps again and renders the newest accent.
					if (accent.equals(pendingAccent.get())) {
						glowRunning.set(false);
						// a request that arrived after the flag was cleared may still need this worker
						if (!accent.equals(pendingAccent.get()) && glowRunning.compareAndSet(false, true)) {
							continue;
						}
						return;
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (RuntimeException e) {
				log.debug("Could not render the workspace switcher glow: {}", e.toString());
			}
			glowRunning.set(false);
		}

		/** EDT: caches the freshly rendered glow and shows it when the accent is still current. */
		private void applyGlow(Color accent, BufferedImage glow) {
			if (panel != this) {
				return; // the modal has been torn down while the render ran
			}
			glowImages.put(accent, glow);
			if (accent.equals(entries.get(selectedIndex).accent)) {
				switchAccent(accent);
			}
			pruneGlowCache();
		}

		/**
		 * Makes {@code accent} the current one, cross-fading away from the previous one.
		 * Already-current accents are left alone.
		 */
		private void switchAccent(Color accent) {
			if (accent.equals(this.currentAccent)) {
				return;
			}
			previousAccent = this.currentAccent;
			this.currentAccent = accent;
			crossfadeProgress = 0;
			// The cache keeps the accent being faded away from, because the cross-fade still draws
			// it.
			pruneGlowCache();
			startAnimation();
		}

		/** Keeps only the current glow and the glow it fades away from. */
		private void pruneGlowCache() {
			glowImages.keySet().removeIf(accent -> !accent.equals(currentAccent)
					&& !accent.equals(previousAccent));
		}

		/** One animation-timer tick: advances every animation, moves the row towards the
		 *  selection, repaints what changed and stops the timer once everything is at rest. */
		void advanceFrame() {
			long now = System.nanoTime();
			// clamped so a long pause cannot make a giant spring step
			double delta = Math.min(0.05, (now - lastFrameTime) / 1_000_000_000d);
			lastFrameTime = now;

			double positionBefore = position;
			boolean enterRunning = enterProgress < 1.0;
			boolean sweepRunning = sweepProgress < 1.0;
			boolean crossfadeRuns = crossfadeProgress < 1.0;
			// Durations: 240 ms fade-in, 750 ms flare sweep, 300 ms glow cross-fade.
			enterProgress = Math.min(1.0, enterProgress + delta / 0.240); // 240 ms fade-in
			sweepProgress = Math.min(1.0, sweepProgress + delta / 0.75);
			crossfadeProgress = Math.min(1.0, crossfadeProgress + delta / 0.30);
			if (enterProgress >= 1.0) {
				sharpBackdrop = null; // the crisp capture is no longer needed
			}

			// a slightly underdamped spring towards the selection
			double stiffness = 210, damping = 2 * Math.sqrt(stiffness) * 0.86;
			// A spring with a damping ratio of 0.86. Damping is 2 × √210 × 0.86 ≈ 24.9 and the
			// natural frequency is about 14.5 rad/s, so the row overshoots the selection slightly.
			double acceleration = stiffness * (selectedIndex - position) - damping * velocity;
			// Velocity is updated first and the position then moves with the new velocity. With
			// the 0.05 s clamp on delta this stays stable.
			velocity += acceleration * delta;
			position += velocity * delta;
			// Snaps to rest within a small threshold. Without it the spring converges forever and
			// the timer never stops.
			if (Math.abs(selectedIndex - position) < 0.0005 && Math.abs(velocity) < 0.001) {
				position = selectedIndex;
				velocity = 0;
			}

			// While committing, every tick repaints the whole panel. finishCommit runs reset,
			// which stops the timer, so the rest-check below is skipped.
			if (state == SwitcherState.COMMITTING) {
				commitProgress = Math.min(1.0, commitProgress + delta / 0.200); // 200 ms commit animation
				repaint(); // geometry and surround all move
				if (commitProgress >= 1.0) {
					finishCommit();
				}
				return;
			}

			if (enterRunning) {
				repaint(); // the fade touches everything - the whole panel
			} else {
				// the union of the areas of everything that changed this frame
				Rectangle dirty = null;
				if (crossfadeRuns) {
					dirty = unionBounds(dirty, glowBounds);
				}
				if (position != positionBefore) {
					// The old and the new area are both dirty: the cards left the first one and
					// entered the second.
					dirty = unionBounds(unionBounds(dirty, visibleBounds(positionBefore)), visibleBounds(position));
				}
				if (position != positionBefore || labelAreaPending) {
					dirty = unionBounds(dirty, labelBounds());
					labelAreaPending = false;
				}
				if (sweepRunning) {
					// the flare runs over the selected card
					dirty = unionBounds(dirty, paddedBounds(selectedIndex - position));
				}
				if (dirty != null) {
					repaint(dirty);
				}
			}
			// The timer is stopped only when everything is at rest. startAnimation restarts it on
			// the next change.
			if (enterProgress >= 1.0 && sweepProgress >= 1.0 && crossfadeProgress >= 1.0 && velocity == 0.0
					&& position == selectedIndex && !labelAreaPending) {
				if (animationTimer != null) {
					animationTimer.stop();
				}
			}
		}

		/** The row's vertical anchor - everything else derives from it. */
		private double anchorY() {
			return panelHeight * 0.43;
		}

		/**
		 * The projection of a card at {@code offset} cards from the centre: the picture's left edge
		 * sits at {@code -width / 2}, the right one at {@code +width / 2}.
		 */
		private Pose computePose(double offset, double popIn) {
			double absoluteOffset = Math.abs(offset);
			double inside = Math.min(absoluteOffset, 1.0);
			// Camera distance is 1.7 card widths; the focal length in the projection uses the same
			// value.
			double cameraDistance = itemWidth * 1.7;
			// Within one card of the centre the displacement and depth grow quickly; further out
			// a smaller linear continuation keeps the outer cards close together.
			double signedDisplacement = Math.signum(offset)
					* (inside * itemWidth * 0.8 + Math.max(0.0, absoluteOffset - 1.0) * itemWidth * 0.3);
			// Example, offset 2: displacement is 0.8 + 0.3 = 1.1 card widths and depth is 0.62 +
			// 0.14 = 0.76 card widths. The tilt stays at the full 58 degrees from one card
			// outwards.
			double depthRange = inside * itemWidth * 0.62 + Math.max(0.0, absoluteOffset - 1.0) * itemWidth * 0.14;
			// The tilt grows with the offset up to one card, then stays at the full angle.
			double radians = Math.max(-1.0, Math.min(1.0, offset)) * tiltRadians;
			// the centred card is shown slightly larger
			double zoom = popIn * (1.0 + (1.0 - inside) * 0.06);
			// At offset 0 and popIn 1 the zoom is 1.06. This matches the 1.06 used for the
			// dressing plate and for the capture width, so the resting centre card maps 1:1 onto
			// its plate.
			return new Pose(itemWidth * zoom, itemHeight * zoom,
					cameraDistance, signedDisplacement, depthRange,
					Math.cos(radians), Math.sin(radians), inside,
					Math.signum(offset), absoluteOffset);
		}

		/** The card's screen rectangle, from the projection of its two edges. */
		private Rectangle poseBounds(double offset, double popIn) {
			Pose pose = computePose(offset, popIn);
			double centerX = panelWidth / 2.0, originY = anchorY();
			double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxSpan = 0;
			for (double localX : new double[] { -pose.width() / 2 , pose.width() / 2 }) {
				// Perspective factor focal / (focal + depth + x·sin). With a positive offset the
				// sine is positive, so the right edge recedes and shrinks. Only the two edges are
				// projected; the taller edge sets the vertical span.
				double persp = pose.focal() / (pose.focal() + pose.depth() + localX * pose.sin());
				double screenX = centerX + (pose.offset() + localX * pose.cos()) * persp;
				minX = Math.min(minX, screenX);
				maxX = Math.max(maxX, screenX);
				maxSpan = Math.max(maxSpan, pose.height() * persp);
			}
			int outX = (int) Math.floor(minX);
			int outY = (int) Math.floor(originY - maxSpan / 2);
			return new Rectangle(outX, outY, (int) Math.ceil(maxX) - outX + 1,
					(int) Math.ceil(originY + maxSpan / 2) - outY + 1);
		}

		/** The card's rectangle plus room for the halo and the reflection below it. */
		private Rectangle paddedBounds(double offset) {
			Rectangle rectangle = poseBounds(offset, 1.0);
			// Room for the halo (26 panel pixels on every side, matching the pad in renderHalo)
			// and for the reflection. The reflection is 0.42 of the card height plus a 6 pixel
			// gap; the 8 also covers rounding.
			int below = (int) Math.ceil(rectangle.height * 0.42) + 8;
			return new Rectangle(rectangle.x - 26, rectangle.y - 26,
					rectangle.width + 52, rectangle.height + below + 52);
		}

		/** The area of all cards that are drawn when the row stands at {@code referencePosition}. */
		private Rectangle visibleBounds(double referencePosition) {
			Rectangle all = null;
			for (SwitcherEntry entry : entries) {
				double distance = entry.index - referencePosition;
				// Same 4.6-card cut-off as in paintStrip.
				if (Math.abs(distance) <= 4.6) {
					all = unionBounds(all, paddedBounds(distance));
				}
			}
			return all;
		}

		/** The area of the label, the hint line, the position indicator and some room below. */
		private Rectangle labelBounds() {
			float titleSize = titleFont().getSize2D();
			int top = (int) (labelY() - titleSize * 1.4) - 4;
			int bottom = (int) (labelY() + titleSize * 0.5 + subtitleFont().getSize2D() * 1.6 + 48);
			return new Rectangle(0, top, panelWidth, bottom - top);
		}

		/** The label's baseline, below the row and its reflections. */
		private int labelY() {
			// 0.53 is half of the centred card's height (1.06 / 2). The extra 0.30 clears the
			// reflection, which is 0.42 of the card height but fades out.
			return (int) (anchorY() + itemHeight * 0.53 + itemHeight * 0.30);
		}

		/** The title grows with the card size, but never below a readable size. */
		private Font titleFont() {
			return baseFont().deriveFont(Font.BOLD, Math.max(20f, (float) (itemWidth / 22d)));
		}

		private Font subtitleFont() {
			Font base = baseFont();
			return base.deriveFont(Font.PLAIN, Math.max(12f, base.getSize2D()));
		}

		private Font baseFont() {
			Font base = UIManager.getFont("Label.font");
			return base != null ? base : new Font(Font.SANS_SERIF, Font.PLAIN, 13);
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				double appear = easeOutCubic(enterProgress);
				// Commit uses an ease-in, so the growth starts slowly and ends fast. The label
				// fades out as the commit progresses.
				double commit = state == SwitcherState.COMMITTING ? easeInCubic(commitProgress) : 0;
				paintBackdrop(g2, appear);
				paintStrip(g2, appear, commit);
				paintLabel(g2, appear * (1 - commit));
			} finally {
				g2.dispose();
			}
		}

		private void paintBackdrop(Graphics2D g2, double appear) {
			if (appear < 1) {
				// the crisp capture shows under the blurred backdrop while it fades in
				if (sharpBackdrop != null) {
					drawAtOffset(g2, sharpBackdrop, 0, 0);
				} else {
					g2.setColor(new Color(0x0B0D12));
					g2.fillRect(0, 0, panelWidth, panelHeight);
				}
			}
			if (blurredBackdrop != null) {
				withComposite(g2, appear, () -> drawAtOffset(g2, blurredBackdrop, 0, 0));
			}
			Rectangle dirty = g2.getClipBounds();
			// The glow is skipped when the repaint area misses it.
			if (dirty != null && !dirty.intersects(glowBounds)) {
				return;
			}
			BufferedImage currentGlow = glowImages.get(currentAccent);
			BufferedImage previousGlow = crossfadeProgress < 1.0 && previousAccent != null
					? glowImages.get(previousAccent) : null;
			if (previousGlow != null) { // cross-fade between the two accents' glows
				double blend = easeInOutCubic(crossfadeProgress);
				withComposite(g2, appear * (1 - blend), () -> drawAtOffset(g2, previousGlow, glowBounds.x, glowBounds.y));
				if (currentGlow != null) {
					withComposite(g2, appear * blend, () -> drawAtOffset(g2,
							currentGlow, glowBounds.x, glowBounds.y));
				}
			} else if (currentGlow != null) {
				withComposite(g2, appear, () -> drawAtOffset(g2, currentGlow, glowBounds.x, glowBounds.y));
			}
		}

		/** Draws the cards back to front; the one at the selected index is the foreground picture. */
		private void paintStrip(Graphics2D g2, double appear, double commit) {
			// nearest-neighbour sampling while the row moves fast
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, Math.abs(velocity) > 1.2
					? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// drawing back to front means the front-most card gets the last word where cards overlap
			Rectangle dirty = g2.getClipBounds();
			List<SwitcherEntry> rearToFront = new ArrayList<>(entries);
			rearToFront.sort(Comparator.comparingDouble((SwitcherEntry entry) -> Math.abs(entry.index - position)).reversed());
			for (SwitcherEntry entry : rearToFront) {
				double offset = entry.index - position;
				// Cleared on every paint, so cards that are too far out or still undressed cannot
				// be clicked.
				entry.hitBounds = null;
				Dressing dressing = entry.dressing;
				if (Math.abs(offset) > 4.6 || dressing == null) {
					continue; // too far out, or its dressing is still being built
				}
				// Cards fade out linearly between 3.2 and 4.6 cards from the centre. At offset 3.9
				// the fade is 0.5. The 4.6 limit must match visibleBounds, or moved cards leave
				// stale pixels behind.
				double fade = (Math.abs(offset) > 3.2 ? Math.max(0.0, 1.0 - (Math.abs(offset) - 3.2) / 1.4) : 1.0) * appear;
				boolean centered = entry.index == selectedIndex;
				if (commit > 0) { // the chosen picture grows flat while the rest melt away
					if (centered) {
						paintFlatCard(g2, entry, dressing, commit);
						continue;
					}
					fade *= 1 - commit;
				}
				if (fade <= 0.01) {
					continue;
				}
				// while the panel appears, all cards start slightly smaller
				double shrink = appear >= 1.0 ? 1.0 : 0.92 + 0.08 * appear;

				// Outside the repaint clip a card is skipped but still gets its hit rectangle, so
				// clicks keep working after partial repaints. This shortcut is only taken once the
				// appear shrink is over, because paddedBounds assumes popIn 1.0.
				if (dirty != null && shrink == 1.0 && !dirty.intersects(paddedBounds(offset))) {
					entry.hitBounds = poseBounds(offset, 1.0);
					continue;
				}
				paintTilted(g2, entry, dressing, offset, fade, shrink, centered);
			}
		}

		/** The commit animation: the chosen picture grows flat from its place in the row to fill the panel. */
		private void paintFlatCard(Graphics2D g2, SwitcherEntry entry, Dressing dressing, double progress) {
			double mainWidth = itemWidth * 1.06, mainHeight = itemHeight * 1.06;
			double startX = (panelWidth - mainWidth) / 2, startY = anchorY() - mainHeight / 2;
			double endX = 0, endY = 0, endWidth = panelWidth, endHeight = panelHeight;
			// Linear interpolation from the centred card's rectangle to the full panel, driven by
			// the eased progress.
			double flatX = startX + (endX - startX) * progress, flatY = startY + (endY - startY) * progress;
			double flatWidth = mainWidth + (endWidth - mainWidth) * progress, flatHeight = mainHeight + (endHeight - mainHeight) * progress;
			// The raw picture has no rounded corners or rim. Cards without a picture grow their
			// dressed face instead.
			g2.drawImage(entry.picture != null ? entry.picture : dressing.face(),
					(int) flatX, (int) flatY, (int) Math.ceil(flatWidth), (int) Math.ceil(flatHeight), null);
		}

		/** Draws one card in perspective, column by column from left to right, with its reflection. */
		private void paintTilted(Graphics2D g2, SwitcherEntry entry, Dressing dressing, double offset, double alpha,
				double popIn, boolean centered) {
			Pose pose = computePose(offset, popIn);
			double originY = anchorY(), widthOnScreen = pose.width(), heightOnScreen = pose.height();
			BufferedImage miplevel = dressing.face();
			BufferedImage reflection = dressing.reflection();
			Composite base = g2.getComposite();

			// the resting centred card is drawn 1:1 at device resolution
			boolean pixelPerfect = pose.distance() < 0.0005 && Math.abs(widthOnScreen * scale - miplevel.getWidth()) < 1.5;
			if (pixelPerfect) {
				double cardX = panelWidth / 2.0 - widthOnScreen / 2, cardY = originY - heightOnScreen / 2;
				g2.setComposite(AlphaComposite.SrcOver.derive((float) alpha));
				drawAtOffset(g2, miplevel, cardX, cardY);
				g2.setComposite(AlphaComposite.SrcOver.derive((float) (alpha * 0.9)));
				// The reflection sits 6 pixels below the card at 90% of the card's opacity, as in
				// the column path.
				drawAtOffset(g2, reflection, cardX, cardY + heightOnScreen + 6.0);
				g2.setComposite(base);
				entry.hitBounds = new Rectangle((int) Math.round(cardX), (int) Math.round(cardY), (int) Math.round(widthOnScreen), (int) Math.round(heightOnScreen));
				if (centered) {
					paintHalo(g2, dressing, entry.hitBounds, alpha);
				}
				return;
			}

			double centerX = panelWidth / 2.0;
			int loX = Integer.MAX_VALUE, hiX = Integer.MIN_VALUE, loY = Integer.MAX_VALUE, hiY = Integer.MIN_VALUE;
			// sample from the miplevel nearest the card's on-screen width
			int level = dressing.level(poseBounds(offset, popIn).width * scale);
			// Miplevel chosen by the card's projected width in device pixels.
			miplevel = dressing.faces()[level];
			reflection = dressing.reflections()[level];
			int textureWidth = miplevel.getWidth(), textureHeight = miplevel.getHeight(), reflectionHeight = reflection.getHeight();
			// Darkening grows to 0.45 within one card and adds 0.08 per card beyond. Example: at
			// offset 2 it is 0.53.
			float edgeShade = (float) (0.45 * pose.near() + 0.08 * Math.max(0, pose.distance() - 1.0));
			// 24 columns per tilted card; face-on cards are drawn in one blit
			int steps = Math.abs(pose.sin()) < 0.004 ? 1 : 24;
			for (int i = 0; i < steps; i++) {
				double t0 = i / (double) steps, t1 = (i + 1) / (double) steps;
				double localX0 = (t0 - 0.5) * widthOnScreen, localX1 = (t1 - 0.5) * widthOnScreen;
				// Each column is projected at both of its edges. Its height uses the mean of the
				// two perspective factors.
				double perspective0 = pose.focal() / (pose.focal() + pose.depth() + localX0 * pose.sin());
				double perspective1 = pose.focal() / (pose.focal() + pose.depth() + localX1 * pose.sin());
				double screenOffsetX0 = centerX + (pose.offset() + localX0 * pose.cos()) * perspective0;
				double screenOffsetX1 = centerX + (pose.offset() + localX1 * pose.cos()) * perspective1;
				double average = (perspective0 + perspective1) / 2;
				double columnHeight = heightOnScreen * average;
				int outX0 = (int) Math.round(Math.min(screenOffsetX0, screenOffsetX1));
				int outX1 = (int) Math.round(Math.max(screenOffsetX0, screenOffsetX1));
				if (outX1 <= outX0) {
					continue;
				}
				int outY0 = (int) Math.round(originY - columnHeight / 2), outY1 = (int) Math.round(originY + columnHeight / 2);
				// Every column samples at least one texel, even when the texture is narrower than
				// 24 pixels.
				int texLeft = (int) (t0 * textureWidth), texRight = Math.max(texLeft + 1, (int) (t1 * textureWidth));
				g2.setComposite(AlphaComposite.SrcOver.derive((float) alpha));
				g2.drawImage(miplevel, outX0, outY0, outX1, outY1, texLeft, 0, texRight, textureHeight, null);
				// the reflection hangs under the column
				int reflectionTop = outY1 + (int) Math.round(6.0 * average);
				// Scaled so the reflection keeps its height ratio to the face at every column
				// height.
				int reflectionBottom = reflectionTop + (int) Math.round(columnHeight * reflectionHeight / textureHeight);
				g2.setComposite(AlphaComposite.SrcOver.derive((float) (alpha * 0.9)));
				g2.drawImage(reflection, outX0, reflectionTop, outX1, reflectionBottom, texLeft, 0, texRight, reflectionHeight, null);
				if (edgeShade > 0.01) { // directional darkening away from the camera
					// The receding edge, the right one for a positive offset, gets the most shade.
					double shadeX = pose.sign() > 0 ? t0 : 1 - t0;
					g2.setComposite(AlphaComposite.SrcOver.derive((float) alpha
							* (float) (edgeShade * (0.55 + 0.45 * shadeX))));
					g2.setColor(Color.BLACK);
					g2.fillRect(outX0, outY0, outX1 - outX0, outY1 - outY0);
				}
				loX = Math.min(loX, outX0);
				hiX = Math.max(hiX, outX1);
				loY = Math.min(loY, outY0);
				hiY = Math.max(hiY, outY1);
			}
			g2.setComposite(base);
			// Covers the face columns only; the reflection cannot be clicked.
			entry.hitBounds = new Rectangle(loX, loY, hiX - loX, hiY - loY);
			// The halo fades out linearly as the selected card moves off centre and is gone a
			// quarter card away.
			if (centered && pose.near() < 0.25 && loX < hiX) { // the halo fades out as the card turns
				paintHalo(g2, dressing, entry.hitBounds, alpha * (1 - pose.near() * 4));
			}
		}

		/**
		 * The selected card's halo, plus the flare sweeping across the card after a selection change.
		 */
		private void paintHalo(Graphics2D g2, Dressing dressing, Rectangle rectangle, double weight) {
			Composite base = g2.getComposite();
			g2.setComposite(AlphaComposite.SrcOver.derive((float) Math.max(0, Math.min(1, weight))));
			BufferedImage halo = dressing.halo();
			int cardWidth = dressing.face().getWidth(); // device pixels
			// the halo image extends beyond the card on every side; pad is that margin in panel pixels
			int pad = (int) Math.round((halo.getWidth() - cardWidth) / 2.0 / scale);
			// Matching sizes are drawn pixel-for-pixel; otherwise the halo is stretched to the
			// card.
			if (Math.abs(rectangle.width * scale - cardWidth) < 2.0) {
				drawAtOffset(g2, halo, rectangle.x - pad, rectangle.y - pad);
			} else { // otherwise stretched to the card's bounds
				g2.drawImage(halo, rectangle.x - pad, rectangle.y - pad,
						rectangle.width + 2 * pad, rectangle.height + 2 * pad, null);
			}
			// the flare: a sheared gloss strip crossing the card
			if (sweepProgress < 1) {
				Shape outerClip = g2.getClip();
				int inset = (int) Math.ceil(itemWidth * 0.02);
				g2.clipRect(rectangle.x + inset, rectangle.y + 1, rectangle.width - 2 * inset, rectangle.height - 2);
				double eased = easeInOutCubic(sweepProgress);
				int sweepWidth = (int) (rectangle.width * 0.45);
				// The strip starts 1.5 strip widths left of the card and ends half a strip width
				// past its right edge.
				int sweepX = (int) (rectangle.x - sweepWidth * 1.5 + (rectangle.width + sweepWidth * 2) * eased);
				// Brightest halfway through the sweep, invisible at both ends.
				g2.setComposite(AlphaComposite.SrcOver.derive((float) (weight * Math.sin(Math.PI * eased))));
				AffineTransform baseTransform = g2.getTransform();
				// Shearing about the card's vertical centre keeps the slanted strip centred on the
				// card.
				g2.translate(0, rectangle.y + rectangle.height / 2.0);
				g2.shear(-0.35, 0);
				g2.drawImage(glossImage, sweepX, -rectangle.height / 2, sweepWidth, rectangle.height, null);
				g2.setTransform(baseTransform);
				g2.setClip(outerClip);
			}
			g2.setComposite(base);
		}

		/** The selected workspace's number and name, its shortcut and state, the position indicator and the hint. */
		private void paintLabel(Graphics2D g2, double appear) {
			if (appear <= 0.01) {
				return;
			}
			Composite base = g2.getComposite();
			g2.setComposite(AlphaComposite.SrcOver.derive((float) (appear)));
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			SwitcherEntry selected = entries.get(selectedIndex);
			Font titleFont = titleFont();
			Font subtitleFont = subtitleFont();
			int textY = labelY();

			// a numbered dot in the accent colour before the name
			g2.setFont(titleFont);
			FontMetrics titleMetrics = g2.getFontMetrics();
			String indexText = String.valueOf(selected.index + 1);
			int dot = titleMetrics.getAscent() + 6, blockWidth = dot + 12 + titleMetrics.stringWidth(selected.label);
			int nameX = (panelWidth - blockWidth) / 2;
			g2.setColor(selected.accent);
			g2.fillRoundRect(nameX, textY - titleMetrics.getAscent() - 1, dot, dot, dot / 2, dot / 2);
			// white or near-black, whichever reads on the accent
			g2.setColor(WorkspaceAccents.ensureContrast(Color.WHITE, selected.accent, new Color(0x101114)));
			g2.setFont(titleFont.deriveFont(titleFont.getSize2D() * 0.72f));
			FontMetrics digitMetrics = g2.getFontMetrics();
			g2.drawString(indexText,
					nameX + (dot - digitMetrics.stringWidth(indexText)) / 2,
					textY - titleMetrics.getAscent() - 1 + (dot + digitMetrics.getAscent() - digitMetrics.getDescent()) / 2);
			g2.setFont(titleFont);
			// offset shadow instead of a blur
			g2.setColor(new Color(0, 0, 0, 120));
			g2.drawString(selected.label, nameX + dot + 12, textY + 2);
			g2.setColor(Color.WHITE);
			g2.drawString(selected.label, nameX + dot + 12, textY);

			// the shortcut and the state of the selected workspace
			g2.setFont(subtitleFont);
			FontMetrics subtitleMetrics = g2.getFontMetrics();
			List<String> hintParts = new ArrayList<>();
			KeyStroke digitShortcut = KeyBindings.digitKeyStroke(selected.index);
			// With no shortcut for this index, only the state is shown.
			if (digitShortcut != null) {
				hintParts.add(InputEvent.getModifiersExText(digitShortcut.getModifiers()) + "+" + indexText);
			}
			if (selected.current) {
				hintParts.add(Messages.getMessage("workspace.switcher.current"));
			} else if (selected.onScreen) {
				hintParts.add(Messages.getMessage("workspace.switcher.on.screen"));
			}
			String hint = String.join("   ·   ", hintParts);
			int textBase = textY + titleMetrics.getDescent() + subtitleMetrics.getAscent() + 8;
			g2.setColor(new Color(255, 255, 255, 150));
			g2.drawString(hint, (panelWidth - subtitleMetrics.stringWidth(hint)) / 2, textBase);

			int dotSize = 7, spacing = 16, rowWidth = (entries.size() - 1) * spacing;
			int dotY = textBase + subtitleMetrics.getDescent() + 22;
			for (SwitcherEntry entry : entries) {
				int centerDotX = (panelWidth - rowWidth) / 2 + entry.index * spacing;
				double weight = Math.max(0, 1 - Math.abs(entry.index - position));
				int width = (int) Math.round(dotSize + 5 * weight);
				g2.setColor(weight > 0.01 ? WorkspaceAccents.mix(new Color(0x6B7080), entry.accent, (float) weight)
						: new Color(0x6B7080));
				g2.fillRoundRect(centerDotX - width / 2, dotY - dotSize / 2, width + (int) (10.0 * weight), dotSize, dotSize, dotSize);
			}

			String footer = Messages.getMessage("workspace.switcher.hint");
			g2.setColor(new Color(255, 255, 255, 95));
			g2.drawString(footer, (panelWidth - subtitleMetrics.stringWidth(footer)) / 2, panelHeight - 26);
			g2.setComposite(base);
		}

		/**
		 * Builds the card's artwork in device pixels: rounded corners, the picture or a generated
		 * placeholder, a top gloss and a thin rim, plus the reflection and the halo.
		 */
		void buildDressing(SwitcherEntry entry) {
			if (entry.dressing != null) {
				return;
			}
			int out = (int) Math.round(itemWidth * 1.06 * scale), outHeight = (int) Math.round(itemHeight * 1.06 * scale), arc = (int) Math.round(out * 0.045);

			// the card itself, with rounded corners baked into the alpha channel; edges antialiased
			BufferedImage plate = new BufferedImage(out, outHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = plate.createGraphics();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0, 0, out, outHeight, arc, arc);
				g2.setColor(Color.WHITE);
				g2.fill(shape);
				// SrcIn keeps only the parts of the picture or placeholder that fall inside the
				// white rounded shape, baking the corners into the alpha channel.
				g2.setComposite(AlphaComposite.SrcIn);
				if (entry.picture != null) {
					// scaled to cover, clipped to the rounded shape
					BufferedImage art = scaleToCover(entry.picture, out, outHeight);
					g2.drawImage(art, (out - art.getWidth()) / 2, 0, null);
				} else {
					paintPlaceholder(g2, entry, out, outHeight);
				}
				// the top gloss, kept inside the rounded shape
				g2.setComposite(AlphaComposite.SrcAtop);
				g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 46),
						0, outHeight * 0.45f, new Color(255, 255, 255, 0)));
				g2.fillRect(0, 0, out, outHeight);
				g2.setComposite(AlphaComposite.SrcOver);
				g2.setStroke(new BasicStroke((float) Math.max(1, scale)));
				g2.setColor(new Color(255, 255, 255, 60));
				// Inset by half a pixel so the one-pixel rim lies on pixel centres.
				g2.draw(new RoundRectangle2D.Double(0.5, 0.5, out - 1, outHeight - 1, arc, arc));
			} finally {
				g2.dispose();
			}

			// the reflection: the card's lower part, flipped and fading out
			int reflectionHeight = Math.max(1, (int) (outHeight * 0.42));
			BufferedImage reflection = new BufferedImage(out, reflectionHeight, BufferedImage.TYPE_INT_ARGB);
			g2 = reflection.createGraphics();
			try {
				// The source rows run from the bottom upwards, so the lower 42% of the card is
				// copied flipped.
				g2.drawImage(plate, 0, 0, out, reflectionHeight, 0, outHeight, out, outHeight - reflectionHeight, null);
				// DstIn scales the flipped copy's alpha from 80/255 at the top to 0 at the bottom.
				g2.setComposite(AlphaComposite.DstIn);
				g2.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 80), 0, reflectionHeight, new Color(0, 0, 0, 0)));
				g2.fillRect(0, 0, out, reflectionHeight);
			} finally {
				g2.dispose();
			}
			entry.dressing = new Dressing(mipmapChain(plate), mipmapChain(reflection),
					renderHalo(entry, out, outHeight));
		}

		/** Three miplevels, each half as wide as the one before it; images under 64 pixels are not shrunk further. */
		private BufferedImage[] mipmapChain(BufferedImage source) {
			BufferedImage[] chain = new BufferedImage[3];
			chain[0] = source;
			for (int i = 1; i < chain.length; i++) {
				// Only the width is halved; every level keeps the source height. Drawing uses
				// full-height source rectangles, so texture heights and the reflection-to-face
				// height ratio stay the same on every level. Once a level is narrower than 64
				// pixels, the remaining slots reuse it.
				chain[i] = chain[i - 1].getWidth() < 64 ? chain[i - 1]
						: halveTo(chain[i - 1], chain[i - 1].getWidth() / 2, chain[i - 1].getHeight());
			}
			return chain;
		}

		/** The halo: accent-coloured rings fading outwards around the card's shape, with a lit rim. */
		private BufferedImage renderHalo(SwitcherEntry entry, int plateWidth, int plateHeight) {
			float grow = (float) scale;
			int pad = (int) Math.ceil(26 * grow);
			int width = plateWidth + 2 * pad, height = plateHeight + 2 * pad;
			double arc = plateWidth * 0.045;
			BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = frame.createGraphics();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
				// seven rings, widest and faintest first
				g2.setColor(entry.accent);
				for (int level = 7; level >= 1; level--) {
					// Ring opacity runs from about 0.015 for the widest ring (level 7) to about
					// 0.10 for the narrowest (level 1).
					g2.setComposite(AlphaComposite.SrcOver.derive(Math.min(1f, (float) (0.051 * (8 - level) / 7.0 * 2.0))));
					g2.setStroke(new BasicStroke(level * 3.2f * grow));
					g2.draw(new RoundRectangle2D.Double(pad, pad, plateWidth - 1, plateHeight - 1, arc + level * 2 * grow, arc + level * 2 * grow));
				}
				// the card's area stays clear
				g2.setComposite(AlphaComposite.Clear);
				// Clears the card area, inset by one device pixel, so the rings only show around
				// the card.
				g2.fill(new RoundRectangle2D.Double(pad + grow, pad + grow,
						plateWidth - 2f * grow, plateHeight - 2f * grow, arc, arc));
				// a crisp rim on top
				g2.setComposite(AlphaComposite.SrcOver);
				g2.setStroke(new BasicStroke(2 * grow));
				g2.setPaint(new GradientPaint(pad, pad, WorkspaceAccents.mix(entry.accent, Color.WHITE, 0.55f),
						pad + plateWidth, pad + plateHeight, entry.accent));
				g2.draw(new RoundRectangle2D.Double(pad + grow, pad + grow,
						plateWidth - 2f * grow, plateHeight - 2f * grow, arc, arc));
			} finally {
				g2.dispose();
			}
			return frame;
		}

		/** A generated card for workspaces without a picture: accent gradient, dot grid, and the
		 *  caption or else the label's initial. */
		private void paintPlaceholder(Graphics2D g2, SwitcherEntry entry, int width, int height) {
			Color bright = WorkspaceAccents.mix(entry.accent, new Color(0x0C0E14), 0.72f);
			Color deep = WorkspaceAccents.mix(entry.accent, new Color(0x0C0E14), 0.25f);
			g2.setPaint(new GradientPaint(0, height, bright, width, 0, deep));
			g2.fillRect(0, 0, width, height);
			// the dot grid
			Composite base = g2.getComposite();
			g2.setComposite(AlphaComposite.SrcAtop.derive((float) (0.12)));
			g2.setColor(Color.WHITE);
			int gap = Math.max(10, width / 28);
			for (int y = gap / 2; y < height; y += gap) {
				for (int x = gap / 2; x < width; x += gap) {
					g2.fillOval(x - 1, y - 1, 3, 3);
				}
			}
			g2.setComposite(base);

			if (entry.caption != null || entry.subCaption != null) {
				paintCaption(g2, entry, width, height);
				return;
			}
			// First code point of the stripped label in upper case; a blank or null label gives
			// "#".
			String initial = entry.label == null || entry.label.isBlank() ? "#"
					: entry.label.strip().substring(0, entry.label.strip().offsetByCodePoints(0, 1)).toUpperCase();
			g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, (int) (height * 0.5)));
			FontMetrics metrics = g2.getFontMetrics();
			int textX = (width - metrics.stringWidth(initial)) / 2;
			int textY = (height + metrics.getAscent() - metrics.getDescent()) / 2;
			int shadow = Math.max(2, height / 90);
			g2.setComposite(AlphaComposite.SrcAtop.derive((float) (0.25)));
			g2.setColor(Color.BLACK);
			g2.drawString(initial, textX + shadow, textY + shadow);
			g2.setComposite(AlphaComposite.SrcAtop.derive((float) (0.92)));
			g2.setColor(Color.WHITE);
			g2.drawString(initial, textX, textY);
			g2.setComposite(base);
		}

		/** Draws the caption (or the label) and the sub-caption, wrapped and cut off with "...". */
		private void paintCaption(Graphics2D g2, SwitcherEntry entry, int width, int height) {
			int inset = (int) (width * 0.08);
			int textWidth = width - 2 * inset;
			String caption = entry.caption != null ? entry.caption : entry.label;
			Font titleFont = new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, (int) (height * 0.110)));
			Font hintFont = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, (int) (height * 0.065)));
			FontMetrics titleMetrics = g2.getFontMetrics(titleFont);
			FontMetrics hintMetrics = g2.getFontMetrics(hintFont);
			// Up to two caption lines and four sub-caption lines, centred vertically as a block. A
			// missing caption falls back to the label.
			List<String> captionLines = caption == null || caption.isBlank() ? List.of() : wrapText(caption.strip(), titleMetrics, textWidth, 2);
			List<String> hintLines = entry.subCaption == null ? List.of() : wrapText(entry.subCaption.strip(), hintMetrics, textWidth, 4);
			int lineGap = !captionLines.isEmpty() && !hintLines.isEmpty() ? (int) (height * 0.05) : 0;
			int totalHeight = captionLines.size() * titleMetrics.getHeight() + lineGap + hintLines.size() * hintMetrics.getHeight();
			int y = (height - totalHeight) / 2, shadow = Math.max(1, height / 120);
			Composite base = g2.getComposite();
			g2.setFont(titleFont);
			for (String line : captionLines) {
				int x = (width - titleMetrics.stringWidth(line)) / 2;
				g2.setComposite(AlphaComposite.SrcAtop.derive((float) (0.25)));
				g2.setColor(Color.BLACK);
				g2.drawString(line, x + shadow, y + titleMetrics.getAscent() + shadow);
				g2.setComposite(AlphaComposite.SrcAtop.derive((float) (0.95)));
				g2.setColor(Color.WHITE);
				g2.drawString(line, x, y + titleMetrics.getAscent());
				y += titleMetrics.getHeight();
			}
			y += lineGap;
			g2.setFont(hintFont);
			g2.setComposite(AlphaComposite.SrcAtop.derive((float) (0.72)));
			g2.setColor(Color.WHITE);
			for (String line : hintLines) {
				g2.drawString(line, (width - hintMetrics.stringWidth(line)) / 2, y + hintMetrics.getAscent());
				y += hintMetrics.getHeight();
			}
			g2.setComposite(base);
		}

	}
}
