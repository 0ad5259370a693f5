/*
 * Counts usage events per type in memory and posts them as JSON batches to an endpoint on a timer.
 * Sending needs all three of these: the constructor flag, a nonblank URL, and a stored
 * "analytics"/"enabled" setting of true. isEnabled checks them, and recording, flushing, restoring
 * and scheduling all go through it. refreshSchedule starts or stops one daemon timer when the
 * setting changes. The timer hands flushes to the injected executor. The counts map is guarded by
 * the object's monitor, and an atomic flag keeps to one send at a time. Shutdown stops the timer,
 * waits for a send in progress, and sends a last batch that includes APP_CLOSED.
 */
package dev.brivezo.commander.service;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import dev.brivezo.commander.config.EventBus;
import dev.brivezo.commander.event.SettingChangedEvent;
import dev.brivezo.platform.BrivezoSettings;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.ObjectMapper;

/**
 * Sends anonymous coarse-grained usage events to the configured analytics endpoint.
 *
 * <p>Nothing is sent unless analytics has been explicitly enabled in the settings.
 * Events are combined into an in-memory batch and delivered in the background.</p>
 *
 * <h2>Usage</h2>
 *
 * <pre>{@code
 * analyticsService.recordEvent(AnalyticsService.Event.SETTINGS_OPENED);
 * }</pre>
 */
@Slf4j
public final class AnalyticsService {

    /**
     * Labels are the names sent in the JSON. restoreCounts maps a label back to its constant by
     * linear search, so every label must stay unique.
     */
    public enum Event {
        APP_STARTED("app_started"),
        APP_CLOSED("app_closed"),
        PLUGIN_MANAGEMENT_OPENED("plugin_management_opened"),
        PANEL_CONSOLE_TOGGLED("panel_console_toggled"),
        SYSTEM_CONSOLE_OPENED("system_console_opened"),
        COMPUTER_INFORMATION_OPENED("computer_information_opened"),
        THEMES_OPENED("themes_opened"),
        SETTINGS_OPENED("settings_opened"),
        FEEDBACK_OPENED("feedback_opened"),
        UPDATE_CHECK_REQUESTED("update_check_requested"),
        ABOUT_OPENED("about_opened");

        private final String label;

        Event(String label) {
            this.label = label;
        }

        String getLabel() {
            return label;
        }
    }

    record EventCount(String name, long count) {
    }

    /**
     * Shape of the JSON body written by the ObjectMapper. flush always sets schemaVersion to 1.
     */
    record AnalyticsBatch(
            int schemaVersion,
            String appVersion,
            String platform,
            String architecture,
            List<EventCount> events
    ) {
    }

    private static final Duration connectTimeout = Duration.ofSeconds(3);

    /**
     * Limits each POST, and also bounds how long awaitFlush waits during shutdown.
     */
    private static final Duration requestTimeout = Duration.ofSeconds(5);
    private final ObjectMapper mapper;
    private final Executor executor;
    private final HttpClient httpClient;
    private final String appVersion;
    private final String url;
    private final String profile;
    private final boolean enabled;
    private final BrivezoSettings settings;
    private final EventBus eventBus;
    /**
     * Counts waiting to be sent. EnumMap iterates in declaration order, so batches list events in
     * that order. Access only inside synchronized methods.
     */
    private final Map<Event, Long> counts = new EnumMap<>(Event.class);
    /**
     * Set for the whole of a send. compareAndSet in flush makes a second caller, whether the timer
     * or shutdown, return at once instead of sending twice.
     */
    private final AtomicBoolean flushing = new AtomicBoolean();
    /**
     * Null while analytics is off. refreshSchedule creates it again when analytics is turned on.
     */
    private ScheduledExecutorService scheduler;

    @Inject
    public AnalyticsService(ObjectMapper mapper,
                            Executor executor,
                            AppVersion appVersion,
                            BrivezoSettings settings,
                            EventBus eventBus,
                            @Named("commander.profile") String profile,
                            @Named("commander.analytics.enabled") String analyticsEnabled,
                            @Named("commander.analytics.url") String analyticsUrl,
                            @Named("commander.analytics.local.url") String localAnalyticsUrl) {
        // The injected constructor builds a client with a 3-second connect timeout that never
        // follows redirects. The package-private constructor accepts any HttpClient instead.
        this(mapper, executor, appVersion.trimmedVersion(), settings, eventBus, profile,
                Boolean.parseBoolean(analyticsEnabled), analyticsUrl, localAnalyticsUrl,
                HttpClient.newBuilder()
                        .connectTimeout(connectTimeout)
                        .followRedirects(HttpClient.Redirect.NEVER)
                        .build());
    }

    AnalyticsService(ObjectMapper mapper,
                     Executor executor,
                     String version,
                     BrivezoSettings settings,
                     EventBus eventBus,
                     String profile,
                     boolean enabled,
                     String url,
                     String localUrl,
                     HttpClient httpClient) {
        this.mapper = mapper;
        this.executor = executor;
        this.httpClient = httpClient;
        this.appVersion = normalizeVersion(version);
        this.settings = settings;
        this.eventBus = eventBus;
        // The system property overrides the injected profile, and null falls back to "prod". For
        // example, -Dcommander.profile=" Dev " strips to "Dev", which counts as local, so localUrl
        // is used.
        String configuredProfile = System.getProperty("commander.profile", profile);
        this.profile = configuredProfile == null ? "prod" : configuredProfile.strip();
        boolean local = isLocalProfile(this.profile);
        this.enabled = enabled;
        // A blank or null URL becomes null. isEnabled and isConsentPending then stay false for the
        // life of this instance.
        this.url = blankToNull(local ? localUrl : url);
    }

    @PostConstruct
    void start() {
        // Changes to the setting made anywhere through the event bus start or stop the timer
        // through onSettingChanged.
        eventBus.subscribe(SettingChangedEvent.class, this::onSettingChanged);
        refreshSchedule();
    }

    /**
     * Returns whether analytics is available but the user has not decided about it yet.
     */
    public boolean isConsentPending() {
        // Pending means the setting is absent, which is not the same as a stored false. Both need
        // the flag and a URL.
        return enabled && url != null && settings.get("analytics", "enabled") == null;
    }

    /**
     * Stores the explicit user decision.
     */
    public void setEnabled(boolean enabled) {
        // refreshSchedule runs right away, so turning analytics off also discards unsent counts at
        // once.
        settings.set("analytics", "enabled", enabled);
        refreshSchedule();
    }

    public boolean isEnabled() {
        return enabled && url != null && settings.getOrDefault("analytics", "enabled", false);
    }

    public synchronized void recordEvent(Event event) {
        // Events recorded while analytics is off are dropped, not kept for later.
        if (!isEnabled() || event == null) {
            return;
        }
        counts.merge(event, 1L, Long::sum);
    }

    private void flushAsync() {
        if (isEnabled()) {
            executor.execute(this::flush);
        }
    }

    void flush() {
        // Claims the flushing flag. A concurrent caller returns right away and does not wait.
        if (!isEnabled() || !flushing.compareAndSet(false, true)) {
            return;
        }
        // The flag must be reset before this return, because the finally below is not reached on
        // this path.
        List<EventCount> batch = drainCounts();
        if (batch.isEmpty()) {
            flushing.set(false);
            return;
        }
        try {
            if (!isEnabled()) {
                return;
            }
            var payload = new AnalyticsBatch(
                    1, // schema version
                    appVersion,
                    detectOs(),
                    detectArchitecture(),
                    batch
            );
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(requestTimeout)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            mapper.writeValueAsString(payload),
                            StandardCharsets.UTF_8
                    ))
                    .build();
            HttpResponse<Void> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.discarding());
            int status = response.statusCode();
            // 408, 429 and any 5xx are treated as temporary, and their counts return to the map
            // for the next cycle. Every other status drops the batch. Only 2xx counts as accepted.
            if (status == 408 || status == 429 || status >= 500) {
                restoreCounts(batch);
                log.debug("Analytics batch rejected with HTTP {}", status);
            } else {
                if (status >= 200 && status < 300) {
                    log.debug("Analytics batch accepted by {} with HTTP {}", url, status);
                } else {
                    log.warn("Dropping analytics batch: {} returned HTTP {}", url, status);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executor thread still sees the interruption, and
            // keeps the counts for a retry.
            Thread.currentThread().interrupt();
            restoreCounts(batch);
        } catch (Exception e) {
            restoreCounts(batch);
            // Only the exception's toString is logged, at debug level.
            log.debug("Could not send analytics batch: {}", e.toString());
        } finally {
            flushing.set(false);
        }
    }

    private synchronized List<EventCount> drainCounts() {
        List<EventCount> batch = new ArrayList<>(counts.size());
        Map<Event, Long> remaining = new EnumMap<>(Event.class);
        counts.forEach((event, count) -> {
            // Each batch carries at most 100 per event, and the rest waits. For example, 250
            // SETTINGS_OPENED sends 100 and leaves 150, and two more flushes clear it.
            long capped = Math.min(count, 100L);
            batch.add(new EventCount(event.getLabel(), capped));
            if (count > capped) {
                remaining.put(event, count - capped);
            }
        });
        counts.clear();
        counts.putAll(remaining);
        return batch;
    }

    private synchronized void restoreCounts(List<EventCount> batch) {
        // If analytics was turned off while a send was in progress, the failed batch is dropped
        // rather than put back.
        if (!isEnabled()) {
            return;
        }
        for (EventCount count : batch) {
            // Matches the label back to its constant. Batch names come from getLabel, so each one
            // finds its constant.
            for (Event event : Event.values()) {
                if (event.getLabel().equals(count.name())) {
                    counts.merge(event, count.count(), Long::sum);
                    break;
                }
            }
        }
    }

    @PreDestroy
    void shutdown() {
        // Stopping the timer first means no new periodic flush can start. awaitFlush then lets one
        // already running finish, so the final flush below is not turned away by the flushing
        // flag.
        stopScheduler();
        if (isEnabled()) {
            awaitFlush();
            recordEvent(Event.APP_CLOSED);
            flush();
        }
        // Discard any counts still held in memory.
        clearCounts();
    }

    private void onSettingChanged(SettingChangedEvent event) {
        if (event != null && event.matches("analytics", "enabled")) {
            refreshSchedule();
        }
    }

    private synchronized void refreshSchedule() {
        // Turning analytics off stops the timer and drops any unsent counts.
        if (!isEnabled()) {
            stopScheduler();
            counts.clear();
            log.info("Anonymous analytics disabled");
            return;
        }
        // A running scheduler is kept as it is, so repeated refreshes never add a second timer.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor(
                    Thread.ofPlatform().daemon().name("analytics-flush").factory());
            // The timer thread only hands flushAsync to the executor, so a slow HTTP call cannot
            // hold up the timer. The first run comes after 10 s, then each run 60 s after the last
            // one ends.
            scheduler.scheduleWithFixedDelay(this::flushAsync, 10, 60, TimeUnit.SECONDS);
        }
        log.info("Anonymous analytics enabled for profile {} using {}", profile, url);
    }

    private synchronized void stopScheduler() {
        if (scheduler != null) {
            // shutdownNow interrupts the timer thread. Flushes already handed to the executor are
            // not affected.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private synchronized void clearCounts() {
        counts.clear();
    }

    private void awaitFlush() {
        // Polls every 10 ms for at most the 5-second request timeout. An interrupt ends the wait
        // early and re-sets the flag.
        long deadline = System.nanoTime() + requestTimeout.toNanos();
        while (flushing.get() && System.nanoTime() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    static boolean isLocalProfile(String profile) {
        if (profile == null) {
            return false;
        }
        return switch (profile.strip().toLowerCase(Locale.ROOT)) {
            case "local", "dev", "development" -> true;
            default -> false;
        };
    }

    /**
     * Uses substring checks on os.name, for example "Windows 11" gives windows and "Mac OS X"
     * gives macos. Unknown or missing values give "other".
     */
    static String detectOs() {
        String value = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (value.contains("win")) return "windows";
        if (value.contains("mac") || value.contains("darwin")) return "macos";
        if (value.contains("linux")) return "linux";
        return "other";
    }

    static String detectArchitecture() {
        // Maps several JVM spellings to one name, for example "AMD64" lowercases to "amd64" and
        // becomes x86_64.
        return switch (System.getProperty("os.arch", "").strip().toLowerCase(Locale.ROOT)) {
            case "amd64", "x86_64" -> "x86_64";
            case "aarch64", "arm64" -> "arm64";
            case "x86", "i386", "i486", "i586", "i686" -> "x86";
            default -> "other";
        };
    }

    /**
     * A null or blank version becomes "unknown", and a longer value is cut to its first 64
     * characters.
     */
    private static String normalizeVersion(String version) {
        String value = version == null ? "" : version.strip();
        if (value.isEmpty()) {
            return "unknown";
        }
        return value.substring(0, Math.min(value.length(), 64));
    }

    private static String blankToNull(String value) {
        String stripped = value == null ? "" : value.strip();
        return stripped.isEmpty() ? null : stripped;
    }
}
