/*
 * Plays short audio clips in answer to platform messages and keeps their playback in line with the
 * "sound" settings. handleMessage maps each message type to a sound id or a picker dialog, and
 * play hands the id to the executor. On that thread, playClip takes a cached Clip or builds one
 * through loadClip, resolvePath and openStream, then restarts it at the current volume. Settings
 * are read once in the constructor and then kept current by the config-bus callback. register must
 * run after construction so the platform bus can deliver messages, and shutdown undoes both
 * subscriptions and closes the cached clips.
 */
package dev.brivezo.commander.sound;

import com.google.inject.Inject;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.commander.config.EventBus;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SoundManager implements BrivezoEventListener {

	private static final Logger logger = LoggerFactory.getLogger(SoundManager.class);
	/**
	 * Message types this listener claims; handleMessage's switch has a case for each one.
	 */
	private static final Set<String> supportedMessages = Set.of(
			"PopupSound",
			"CancelSound",
			"ConfirmationSound",
			"ErrorSound",
			"ProcessCompleteSound",
			"ShutDownSound",
			"WarningSound",
			"commander.sound.play",
			"commander.sound.select",
			"commander.sound.manage",
			"commander.sound.stop-preview");
	/**
	 * PopupSound picks one of these at random on each message.
	 */
	private static final BuiltInSound[] popupSounds = { BuiltInSound.POPUP_1, BuiltInSound.POPUP_2,
			BuiltInSound.POPUP_3, BuiltInSound.POPUP_4 };
	private final BrivezoEventBus eventBus;
	private final BrivezoSettings settings;
	private final Executor executor;
	private final SoundLibrary library;
	private final SoundPicker chooser;
	/**
	 * Clips are cached per sound id; missingSounds records ids whose load failed so that later
	 * plays skip them until unload clears the entry.
	 */
	private final Map<String, Clip> clips = new ConcurrentHashMap<>();
	private final Set<String> missingSounds = ConcurrentHashMap.newKeySet();
	private final EventBus.ConfigSubscription subscription;
	/**
	 * These fields are volatile because the config callback writes them while executor threads
	 * read them.
	 */
	private volatile boolean enabled;
	private volatile boolean popupSoundsEnabled;
	private volatile float volume;
	private volatile String previewSoundId;

	@Inject
	SoundManager(BrivezoEventBus eventBus, BrivezoSettings settings, Executor executor, EventBus configBus) {
		this.eventBus = eventBus;
		this.settings = settings;
		this.executor = executor;
		this.library = new SoundLibrary(settings);
		this.chooser = new SoundPicker(library, this);
		this.enabled = readBoolean("enabled", true);
		this.popupSoundsEnabled = readBoolean("popupSoundsEnabled", false);
		// The setting is stored as a percent, so 35 gives 0.35; it is not clamped here, but
		// applyVolume clamps it to 0..1 at play time.
		this.volume = readInt("volumePercent", 35) / 100f;
		// The subscription handle is kept only so that shutdown can cancel it.
		this.subscription = configBus.subscribe(SettingChangedEvent.class, this::onSettingChanged);
	}

	@PostConstruct
	void register() {
		eventBus.subscribe(this);
	}

	@PreDestroy
	void shutdown() {
		eventBus.unsubscribe(this);
		subscription.cancel();
		// Closing the clips releases their audio lines; clearing the map leaves no closed clip
		// behind to be replayed.
		clips.values().forEach(Clip::close);
		clips.clear();
	}

	@Override
	public boolean isMessageSupported(String messageType) {
		return supportedMessages.contains(messageType);
	}

	@Override
	public void handleMessage(Object sender, String messageType, Map<String, Object> map, BrivezoPluginCallback callback) {
		// A null map is treated as empty, so the payload lookups below can run without null
		// checks.
		var payload = map == null ? Map.<String, Object>of() : map;
		switch (messageType) {
			case "PopupSound" -> {
				// Popup sounds play only when that setting is on, and it defaults to false.
				if (popupSoundsEnabled)
					play(popupSounds[ThreadLocalRandom.current().nextInt(popupSounds.length)].getSoundId());
			}
			case "CancelSound" -> play(BuiltInSound.CANCEL.getSoundId());
			case "ConfirmationSound" -> play(BuiltInSound.CONFIRMATION.getSoundId());
			case "ErrorSound" -> play(BuiltInSound.ERROR.getSoundId());
			case "ProcessCompleteSound" -> play(BuiltInSound.PROCESS_COMPLETE.getSoundId());
			case "ShutDownSound" -> play(BuiltInSound.SHUT_DOWN.getSoundId());
			case "WarningSound" -> play(BuiltInSound.WARNING.getSoundId());
			case "commander.sound.play" -> {
				if (payload.get("soundId") instanceof String requestedId)
					play(requestedId);
				else
					logger.warn("Sound play request without a soundId ignored");
			}
			case "commander.sound.stop-preview" -> stopPreview();
			// Picker dialogs are Swing UI, so they are always run on the event dispatch thread.
			case "commander.sound.manage" -> runOnEventThread(() -> chooser.manageLibrary(ownerOf(payload)));
			case "commander.sound.select" -> {
				if (payload.get("receiver") instanceof Consumer<?> raw) {
					@SuppressWarnings("unchecked")
					var receiver = (Consumer<String>) raw;
					// Missing payload values fall back: the initial selection is silent and the
					// title comes from the message bundle.
					var soundId = payload.get("soundId") instanceof String text ? text : "brivezo:silent";
					var title = payload.get("title") instanceof String titleText && !titleText.isBlank()
							? titleText
							: Messages.getMessage("sound.select.title");
					// allowSilent is false only for an explicit Boolean false; an absent value or
					// the string "false" both give true.
					var allowSilent = !(payload.get("allowSilent") instanceof Boolean flag) || flag;
					runOnEventThread(() -> {
						var selected = chooser.chooseEntry(ownerOf(payload), title, soundId, allowSilent);
						// A null result, which the picker gives when nothing is chosen, skips the
						// receiver, and an exception from the receiver is logged rather than
						// passed to the Swing thread.
						if (selected != null)
							try {
								receiver.accept(selected);
							}
							catch (RuntimeException ex) {
								logger.warn("Sound selection receiver failed: {}", ex.toString());
							}
					});
				}
				else
					logger.warn("Sound selection request without a receiver ignored");
			}
			default -> {
			}
		}
	}

	/** Plays the sound asynchronously unless sounds are disabled or the id is blank or silent. */
	public void play(String soundId) {
		if (!enabled || soundId == null || soundId.isBlank() || "brivezo:silent".equals(soundId))
			return;
		// Loading and starting happen on the executor, so the caller never waits for audio I/O.
		executor.execute(() -> playClip(soundId));
	}

	/** Stops any running preview and plays the given sound as the new preview. */
	void startPreview(String soundId) {
		stopPreview();
		// The id is stored before play so that stopPreview can later find the clip, once the
		// asynchronous load has cached it.
		previewSoundId = soundId;
		play(soundId);
	}

	/** Stops the active preview clip, if any. */
	void stopPreview() {
		var soundId = previewSoundId;
		previewSoundId = null;
		// The preview clip is only stopped, not closed, so it stays cached for the next play.
		var clip = soundId == null ? null : clips.get(soundId);
		if (clip != null)
			synchronized (clip) {
				clip.stop();
			}
	}

	/** Releases the cached clip and forgets any earlier load failure for the sound. */
	void unload(String soundId) {
		// Forgetting the failure lets the next play retry the load, for example after the file
		// setting changes.
		missingSounds.remove(soundId);
		var clip = clips.remove(soundId);
		if (clip != null)
			synchronized (clip) {
				clip.close();
			}
	}

	/**
	 * The unlocked map read is a fast path; loadClip checks the cache again under its own lock.
	 */
	private void playClip(String soundId) {
		var clip = clips.get(soundId);
		if (clip == null)
			clip = loadClip(soundId);
		if (clip == null)
			return;
		// Locking the clip keeps this stop, rewind and start sequence from interleaving with
		// stopPreview or unload on another thread.
		synchronized (clip) {
			// Stopping and rewinding first makes a repeated play restart from the first frame even
			// while the clip is still playing.
			clip.stop();
			applyVolume(clip);
			clip.setFramePosition(0);
			clip.start();
		}
	}

	/**
	 * Synchronized on the manager so that two threads never open separate clips for the same id;
	 * the second thread finds the clip the first one cached.
	 */
	private synchronized Clip loadClip(String soundId) {
		var clip = clips.get(soundId);
		if (clip != null || missingSounds.contains(soundId))
			return clip;
		var entry = library.findById(soundId);
		if (entry == null) {
			logger.debug("Sound library has no entry [{}]", soundId);
			missingSounds.add(soundId);
			return null;
		}
		var path = resolvePath(entry);
		// The stream is closed once the clip has been opened from it.
		try (var stream = openStream(path)) {
			clip = AudioSystem.getClip();
			clip.open(stream);
			clips.put(soundId, clip);
			return clip;
		}
		catch (Exception ex) {
			logger.warn("Could not load sound [{}] from [{}]: {}", soundId, path, ex.getMessage());
			missingSounds.add(soundId);
			return null;
		}
	}

	/**
	 * Only built-in entries consult settings: their path is the "sound" setting for their key, or
	 * the default path when that setting is null or blank.
	 */
	private Path resolvePath(SoundEntry entry) {
		if (!entry.builtIn())
			return entry.file();
		for (var builtIn : BuiltInSound.values()) {
			if (builtIn.getSoundId().equals(entry.id())) {
				var configured = settings.getOrDefault("sound", builtIn.getSettingKey(), builtIn.getDefaultPath());
				var value = configured == null ? "" : configured.toString().strip();
				return Path.of(value.isBlank() ? builtIn.getDefaultPath() : value);
			}
		}
		// A built-in entry whose id matches no enum constant falls back to its own file.
		return entry.file();
	}

	/** Opens a regular file directly, otherwise tries the path as a class-path resource. */
	private AudioInputStream openStream(Path path) {
		try {
			if (Files.isRegularFile(path))
				return AudioSystem.getAudioInputStream(path.toFile());
			// Class-loader resource names use forward slashes and no leading slash, so
			// "/data/sounds/pop_1.wav" becomes "data/sounds/pop_1.wav".
			var resource = path.toString().replace('\\', '/');
			while (resource.startsWith("/"))
				resource = resource.substring(1);
			var url = SoundManager.class.getClassLoader().getResource(resource);
			// With no resource found, the file is opened anyway so that the failure surfaces as an
			// exception for loadClip to log.
			return url == null ? AudioSystem.getAudioInputStream(path.toFile()) : AudioSystem.getAudioInputStream(url);
		}
		catch (Throwable undeclared) {
			// Checked audio and I/O exceptions pass through unwrapped, so loadClip's catch sees
			// the original exception and message.
			throw rethrow(undeclared);
		}
	}

	private void applyVolume(Clip clip) {
		if (!clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
			return;
		var control = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
		var normalized = Math.max(0f, Math.min(1f, volume));
		// Linear volume becomes decibels as 20·log10(v): 1.0 gives 0 dB, 0.35 about −9.1 dB, and 0
		// maps to the control's minimum because log10(0) is negative infinity.
		var gain = normalized == 0f ? control.getMinimum() : (float) (20d * Math.log10(normalized));
		// The clamp keeps the value within the range of this particular line's control.
		control.setValue(Math.max(control.getMinimum(), Math.min(control.getMaximum(), gain)));
	}

	/**
	 * Only "sound" scope events matter here; any key that is not one of the three flags and that
	 * names a built-in file setting unloads that sound so it reloads from the new path.
	 */
	private void onSettingChanged(SettingChangedEvent event) {
		if (!"sound".equals(event.getScope()))
			return;
		if ("enabled".equals(event.getKey()) && event.getValue() instanceof Boolean enabledValue)
			enabled = enabledValue;
		else if ("popupSoundsEnabled".equals(event.getKey()) && event.getValue() instanceof Boolean popupValue)
			popupSoundsEnabled = popupValue;
		else if ("volumePercent".equals(event.getKey()) && event.getValue() instanceof Number number)
			volume = Math.max(0, Math.min(100, number.intValue())) / 100f;
		else
			for (var builtIn : BuiltInSound.values())
				if (builtIn.getSettingKey().equals(event.getKey()))
					unload(builtIn.getSoundId());
	}

	private boolean readBoolean(String key, boolean fallback) {
		var value = settings.getOrDefault("sound", key, fallback);
		// Non-Boolean values are parsed from their text, so "true" in any letter case gives true
		// and anything else gives false.
		return value instanceof Boolean flag ? flag : Boolean.parseBoolean(String.valueOf(value));
	}

	private int readInt(String key, int fallback) {
		// A stored value that is not a Number is ignored in favour of the fallback.
		return settings.getOrDefault("sound", key, fallback) instanceof Number number ? number.intValue() : fallback;
	}

	private static Component ownerOf(Map<String, Object> map) {
		return map.get("owner") instanceof Component component ? component : null;
	}

	/**
	 * Runs the task at once when already on the event thread; otherwise it is queued there.
	 */
	private static void runOnEventThread(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown unchanged; the
		// RuntimeException return type only lets callers write "throw rethrow(...)".
		throw (T) thrown;
	}

	/**
	 * Each constant holds its sound id, the name of the "sound" setting that can override its
	 * file, a default path tried as a file and then as a class-path resource, and a message key
	 * for its title.
	 */
	public enum BuiltInSound {

		POPUP_1("brivezo:popup-1", "popup1File", "data/sounds/pop_1.wav", "popup.1"),
		POPUP_2("brivezo:popup-2", "popup2File", "data/sounds/pop_2.wav", "popup.2"),
		POPUP_3("brivezo:popup-3", "popup3File", "data/sounds/pop_3.wav", "popup.3"),
		POPUP_4("brivezo:popup-4", "popup4File", "data/sounds/pop_4.wav", "popup.4"),
		CANCEL("brivezo:cancel", "cancelFile", "data/sounds/synth_cancel.wav", "cancel"),
		CONFIRMATION("brivezo:confirmation", "confirmationFile", "data/sounds/synth_confirmation.wav",
				"confirmation"),
		ERROR("brivezo:error", "errorFile", "data/sounds/synth_error.wav", "error"),
		PROCESS_COMPLETE("brivezo:process-complete", "processCompleteFile",
				"data/sounds/synth_process_complete.wav", "process.complete"),
		SHUT_DOWN("brivezo:shut-down", "shutDownFile", "data/sounds/synth_shut_down.wav", "shut.down"),
		WARNING("brivezo:warning", "warningFile", "data/sounds/synth_warning.wav", "warning"),
		WORKSPACE_OPEN("brivezo:workspace-open", "workspaceOpenFile", "data/sounds/workspace_open.wav",
				"workspace.open"),
		WORKSPACE_TICK("brivezo:workspace-tick", "workspaceTickFile", "data/sounds/workspace_tick.wav",
				"workspace.tick"),
		WORKSPACE_SELECT("brivezo:workspace-select", "workspaceSelectFile", "data/sounds/workspace_select.wav",
				"workspace.select");

		private final String soundId;
		private final String settingKey;
		private final String defaultPath;
		private final String titleKey;

		BuiltInSound(String soundId, String settingKey, String defaultPath, String titleKey) {
			this.soundId = soundId;
			this.settingKey = settingKey;
			this.defaultPath = defaultPath;
			this.titleKey = titleKey;
		}

		public String getSoundId() {
			return soundId;
		}

		public String getSettingKey() {
			return settingKey;
		}

		public String getDefaultPath() {
			return defaultPath;
		}

		/**
		 * The title is looked up again on each call, so it follows whatever the message bundle
		 * returns at that time.
		 */
		public String getTitle() {
			return Messages.getMessage("sound.builtin." + titleKey + ".title");
		}
	}
}
