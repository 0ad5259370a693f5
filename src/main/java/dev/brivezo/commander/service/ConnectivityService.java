/*
 * Derives a host and port from the update feed URL once at start, then a daemon scheduler thread
 * tries a TCP connect to them every minute. Each probe stores the result and its time in volatile
 * fields for other threads and tells every registered listener. The online state is null, meaning
 * unknown, until the first probe finishes, and stop ends the probing.
 */
package dev.brivezo.commander.service;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import dev.brivezo.platform.BrivezoSettings;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.time.Instant;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Whether the application is online, for the menu-bar network indicator: every minute it opens
 * a connection to the host of the update feed. Without a feed URL the state stays unknown.
 */
@Slf4j
public class ConnectivityService {

    /**
     * Bounds how long a single connect attempt may wait.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    @Inject
    private BrivezoSettings settings;

    /** The update feed; its host and port are what is probed. */
    @Inject
    @Named("commander.update.latest.version.url")
    private String probeUrl;

    /**
     * Copy-on-write lets listeners be added or removed from other threads while check iterates
     * over them.
     */
    private final CopyOnWriteArrayList<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null means no probe has finished yet.
     */
    private volatile Boolean online;
    private volatile Instant lastCheckedAt;
    private ScheduledExecutorService scheduler;

    @PostConstruct
    public void start() {
        InetSocketAddress target = probeTarget();
        if (target == null) {
            log.info("Connectivity checks are off: no update feed URL to probe");
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().daemon().name("connectivity-check").factory());
        // The first probe runs after 2 s, and each later one 60 s after the previous one ends, so
        // probes never overlap.
        scheduler.scheduleWithFixedDelay(() -> check(target), 2, 60, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /** When the last probe finished, or null before the first. */
    public Instant lastCheckedAt() {
        return lastCheckedAt;
    }

    /** Adds a listener told the result of every probe; it hears the last result at once. */
    public void addOnlineListener(Consumer<Boolean> listener) {
        listeners.add(listener);
        // Reading the state after adding means a probe running in between is never missed, though
        // the listener may hear the same result twice.
        Boolean known = online;
        if (known != null) {
            listener.accept(known);
        }
    }

    public void removeOnlineListener(Consumer<Boolean> listener) {
        listeners.remove(listener);
    }

    public boolean isIndicatorVisible() {
        // The indicator is shown when the setting is absent.
        return settings.getOrDefault("connectivity", "showIndicator", true);
    }

    void check(InetSocketAddress target) {
        boolean reachable;
        try (Socket socket = new Socket()) {
            // The host is resolved again on each probe; a failed lookup surfaces as an IOException
            // and counts as offline.
            socket.connect(new InetSocketAddress(target.getHostString(), target.getPort()), CONNECT_TIMEOUT_MILLIS);
            reachable = true;
        } catch (IOException e) {
            log.debug("{} is not reachable: {}", target, e.getMessage());
            reachable = false;
        }
        online = reachable;
        lastCheckedAt = Instant.now();
        for (Consumer<Boolean> listener : listeners) {
            try {
                // A failing listener is logged and does not stop the others from being told.
                listener.accept(reachable);
            } catch (RuntimeException e) {
                log.warn("Connectivity listener failed: {}", e.toString());
            }
        }
    }

    private InetSocketAddress probeTarget() {
        try {
            URI uri = probeUrl == null || probeUrl.isBlank() ? null : URI.create(probeUrl.trim());
            if (uri == null || uri.getHost() == null) {
                return null;
            }
            // An explicit port wins; otherwise an https URL probes port 443 and any other scheme
            // port 80.
            int port = uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
            return InetSocketAddress.createUnresolved(uri.getHost(), port);
        } catch (IllegalArgumentException e) {
            log.warn("Cannot probe connectivity through [{}]: {}", probeUrl, e.getMessage());
            return null;
        }
    }
}
