/*
 * Gives each plugin a credential store whose entries live in the OS keyring under a service name
 * for that plugin. All stores share one backend, opened on first use. runWithBackend serializes
 * every operation on the service's monitor and turns any backend failure into a
 * BrivezoCredentialException with a localized message, so backend error text never reaches
 * callers. After close, every store operation fails as unavailable.
 */
package dev.brivezo.commander.service;

import com.github.javakeyring.Keyring;
import com.github.javakeyring.KeyringStorageType;
import com.github.javakeyring.PasswordAccessException;

import dev.brivezo.commander.common.Messages;
import dev.brivezo.platform.BrivezoCredentialException;
import dev.brivezo.platform.BrivezoCredentialStore;

import jakarta.annotation.PreDestroy;

import java.util.Objects;
import java.util.Optional;

import lombok.Lombok;
import lombok.SneakyThrows;

public final class CredentialService implements AutoCloseable {

    private final BackendFactory backendFactory;
    private CredentialBackend backend;
    private boolean closed;

    public CredentialService() {
        // sneakyThrow lets checked failures from Keyring.create escape the factory. runWithBackend
        // catches them and reports them as UNAVAILABLE.
        this(() -> {
            try {
                return new KeyringBackend(Keyring.create());
            } catch (Throwable t) {
                throw Lombok.sneakyThrow(t);
            }
        });
    }

    CredentialService(BackendFactory backendFactory) {
        this.backendFactory = Objects.requireNonNull(backendFactory);
    }

    public BrivezoCredentialStore createStore(String pluginId) {
        validateIdentifier(pluginId);
        // The SQL explorer plugin id maps to a fixed service name. Any other id becomes "Brivezo
        // Commander:" plus the id, for example "my.plugin" gives "Brivezo Commander:my.plugin".
        String service = "dev.brivezo.plugin.core.panel.sql".equals(pluginId)
                ? "Brivezo SQL Explorer"
                : "Brivezo Commander:" + pluginId;
        return new BrivezoCredentialStore() {
            @Override
            public Optional<String> get(String account) {
                validateIdentifier(account);
                return runWithBackend(backend -> backend.get(service, account));
            }

            @Override
            public void set(String account, String secret) {
                validateIdentifier(account);
                // An empty or null secret is refused with IllegalArgumentException before the
                // backend is touched.
                if (secret == null || secret.isEmpty()) {
                    throw new IllegalArgumentException("A nonempty secret is required.");
                }
                runWithBackend(backend -> {
                    backend.set(service, account, secret);
                    return null;
                });
            }

            @Override
            public void delete(String account) {
                validateIdentifier(account);
                runWithBackend(backend -> {
                    backend.delete(service, account);
                    return null;
                });
            }
        };
    }

    private static void validateIdentifier(String value) {
        // Applied to plugin ids and account names before any backend access. Null, blank, or any
        // '|' or NUL character is rejected.
        if (value == null || value.isBlank() || value.indexOf('|') >= 0 || value.indexOf('\0') >= 0) {
            throw new IllegalArgumentException(
                    "Credential identifiers must be nonblank and contain neither NUL nor '|'.");
        }
    }

    @SneakyThrows
    private synchronized <T> T runWithBackend(BackendOperation<T> operation) {
        if (closed) {
            throw new BrivezoCredentialException(BrivezoCredentialException.Reason.UNAVAILABLE,
                    Messages.get("credentials.closed"));
        }
        // A failed open leaves backend null, so the next call tries to open it again.
        if (backend == null) {
            try {
                backend = Objects.requireNonNull(backendFactory.open());
            } catch (Exception | LinkageError ignored) {
                throw new BrivezoCredentialException(BrivezoCredentialException.Reason.UNAVAILABLE,
                        Messages.get("credentials.unavailable"));
            }
        }
        try {
            return operation.run(backend);
        } catch (Exception | LinkageError ignored) {
            throw new BrivezoCredentialException(BrivezoCredentialException.Reason.ACCESS_FAILED,
                    Messages.get("credentials.access.failed"));
        }
    }

    @Override
    @PreDestroy
    @SneakyThrows
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Marked closed and cleared before the backend is closed, so the service stays closed and
        // never reuses the backend even if closing throws.
        closed = true;
        CredentialBackend toClose = backend;
        backend = null;
        if (toClose != null) {
            try {
                toClose.close();
            } catch (Exception ignored) {
                throw new BrivezoCredentialException(BrivezoCredentialException.Reason.ACCESS_FAILED,
                        Messages.get("credentials.close.failed"));
            }
        }
    }

    interface CredentialBackend extends AutoCloseable {
        Optional<String> get(String service, String account);

        void set(String service, String account, String secret);

        void delete(String service, String account);
    }

    @FunctionalInterface
    interface BackendFactory {
        CredentialBackend open();
    }

    @FunctionalInterface
    private interface BackendOperation<T> {
        T run(CredentialBackend activeBackend);
    }

    private record KeyringBackend(Keyring keyring) implements CredentialBackend {

        @Override
        @SneakyThrows
        public Optional<String> get(String service, String account) {
            try {
                return Optional.ofNullable(keyring.getPassword(service, account));
            } catch (PasswordAccessException ex) {
                // A "not found" failure becomes an empty Optional, and any other failure is
                // rethrown.
                if (isMissingCredentialError(keyring.getKeyringStorageType(), ex.getMessage(),
                        service, account)) {
                    return Optional.empty();
                }
                throw ex;
            }
        }

        @Override
        @SneakyThrows
        public void set(String service, String account, String secret) {
            keyring.setPassword(service, account, secret);
        }

        @Override
        @SneakyThrows
        public void delete(String service, String account) {
            try {
                keyring.deletePassword(service, account);
            } catch (PasswordAccessException ex) {
                // Deleting an entry that does not exist counts as success, and other failures are
                // rethrown.
                if (!isMissingCredentialError(keyring.getKeyringStorageType(), ex.getMessage(),
                        service, account)) {
                    throw ex;
                }
            }
        }

        @Override
        @SneakyThrows
        public void close() {
            keyring.close();
        }
    }

    static boolean isMissingCredentialError(KeyringStorageType storageType, String message,
                                            String service, String account) {
        // Backend messages are opaque comparison keys only. Never log, wrap, or expose them.
        String genericNotFound = "No stored credentials match " + service + " account: " + account;
        // Each storage type has its own exact "not found" messages. LEGACY_OSX_KEYCHAIN never
        // treats a failure as missing, so every failure there propagates.
        return switch (storageType) {
            case WINDOWS_CREDENTIAL_STORE -> "Error code 1168".equals(message);
            case GNOME_KEYRING -> genericNotFound.equals(message);
            case OSX_KEYCHAIN -> genericNotFound.equals(message)
                    || ("No password to delete. " + genericNotFound).equals(message);
            case KWALLET -> "Password is not in wallet".equals(message)
                    || "Password cannot be deleted, it is not in wallet".equals(message);
            case LEGACY_OSX_KEYCHAIN -> false;
        };
    }
}
