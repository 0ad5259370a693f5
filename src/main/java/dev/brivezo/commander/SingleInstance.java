package dev.brivezo.commander;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.WRITE;

import com.sun.jna.Function;

import dev.brivezo.commander.common.Platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Properties;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Ensures a single Brivezo Commander process per Brivezo home directory and provides
 * a tiny local protocol for forwarding an activation request to the running instance.
 */
@Slf4j
public final class SingleInstance implements AutoCloseable {

	/**
	 * Applies to each socket exchange on both sides: the watchdog closes the channel once it
	 * elapses.
	 */
	private static final Duration ACTIVATION_TIMEOUT = Duration.ofSeconds(5);
	private static final Duration POLL_INTERVAL = Duration.ofMillis(100);

	public enum ActivationResult {
		/** A running instance was found and acknowledged the activation request. */
		ACTIVATED,
		/** No running instance holds the lock; the caller may start normally. */
		NOT_RUNNING,
		/** An instance holds the lock but did not answer within the timeout. */
		NO_RESPONSE
	}

	private final Path dir;
	private final FileChannel lockChannel;
	private final FileLock lock;
	/**
	 * A fresh random token per process, published only in the endpoint file. Only a client that
	 * can read that file can send a request that is accepted.
	 */
	private final String token = newToken();

	private ServerSocketChannel server;
	private Path socketPath;
	private Runnable activationHandler;
	/**
	 * Guarded by this object's monitor, together with activationHandler.
	 */
	private boolean handlerPending;
	private volatile boolean listening;
	private volatile boolean closed;

	private SingleInstance(Path dir, FileChannel lockChannel, FileLock lock) {
		this.dir = dir;
		this.lockChannel = lockChannel;
		this.lock = lock;
	}

	/**
	 * Single-instance lock for the whole application: acquires the lock and starts
	 * the activation listener.
	 *
	 * @return the acquired instance, or {@code null} when another instance already
	 *         runs on the same home directory
	 */
	public static SingleInstance acquire(Path dir) {
		return acquire(dir, true);
	}

	/**
	 * @param tryUnixSocket whether a Unix domain socket is tried first; otherwise the
	 *               activation listener uses loopback TCP
	 * @return the acquired instance, or {@code null} when another instance holds the lock
	 */
	@SneakyThrows
	static SingleInstance acquire(Path dir, boolean tryUnixSocket) {
		ensureDirectory(dir);

		FileChannel channel = FileChannel.open(dir.resolve("commander.lock"), CREATE, WRITE);

		FileLock fileLock;
		try {
			// tryLock returns null when another process holds the lock, which is the "already
			// running" case.
			fileLock = channel.tryLock();
		} catch (OverlappingFileLockException e) {
			// Already locked by another channel in the same JVM: treat as "busy".
			fileLock = null;
		} catch (IOException | RuntimeException e) {
			channel.close();
			throw e;
		}

		if (fileLock == null) {
			channel.close();
			return null;
		}

		SingleInstance instance = new SingleInstance(dir, channel, fileLock);
		// If the listener cannot start, close() releases the lock again so the directory is not
		// left looking occupied.
		try {
			instance.startListener(tryUnixSocket);
			return instance;
		} catch (IOException | RuntimeException e) {
			instance.close();
			throw e;
		}
	}

	/**
	 * Asks the running instance (if any) on {@code dir} to bring itself to the
	 * foreground. Blocks until the instance acknowledges, a timeout elapses or the
	 * instance clearly no longer runs.
	 */
	public static ActivationResult activateExisting(Path dir, Duration timeout) {
		long deadline = System.nanoTime() + timeout.toNanos();
		Exception lastError = null;
		boolean foregroundAllowed = false;

		while (true) {
			try {
				Endpoint endpoint = Endpoint.read(dir.resolve("commander.endpoint"));
				if (endpoint != null) {
					// Let this process hand its foreground right over to the running
					// instance (Windows denies SetForegroundWindow to other processes).
					if (!foregroundAllowed) {
						// Retried on every poll until it reports success. It reports true off
						// Windows or when the call is unavailable.
						foregroundAllowed = allowForeground(endpoint.pid);
					}
					// The token comes from the endpoint file and must match the running instance's
					// own token exactly.
					String response = sendRequest(endpoint, "ACTIVATE " + endpoint.token);
					if ("OK".equals(response)) {
						return ActivationResult.ACTIVATED;
					}
					if ("DENIED".equals(response)) {
						// Do not retry a refused request.
						log.warn("The running instance refused the activation request");
						return ActivationResult.NO_RESPONSE;
					}
				}
			} catch (IOException | RuntimeException e) {
				lastError = e;
			}

			// A failed or missing endpoint with a free lock means no instance runs. The lock is
			// checked before the deadline, so a late caller still gets NOT_RUNNING when nothing
			// holds it.
			if (isLockReleased(dir)) {
				return ActivationResult.NOT_RUNNING;
			}
			if (System.nanoTime() >= deadline) {
				log.warn("The running instance did not answer the activation request: {}",
						lastError == null ? "no endpoint recorded" : lastError.toString());
				return ActivationResult.NO_RESPONSE;
			}

			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return ActivationResult.NO_RESPONSE;
			}
		}
	}

	/**
	 * Registers the activation handler. An activation request that arrived before a
	 * handler was registered is delivered now.
	 */
	public void setActivationHandler(Runnable handler) {
		boolean deliverPending;
		// Swapping the handler and reading handlerPending under the same monitor as claimHandler
		// means a concurrent request is either returned to a handler or marked pending, never
		// lost. The handler itself runs outside the monitor.
		synchronized (this) {
			activationHandler = handler;
			deliverPending = handler != null && handlerPending;
			if (deliverPending) {
				handlerPending = false;
			}
		}
		if (deliverPending) {
			runActivation(handler);
		}
	}

	/**
	 * Stops the listener and makes the running instance undiscoverable. The lock
	 * itself stays held until {@link #close()}.
	 */
	public void shutdownListener() {
		if (!listening) {
			return;
		}
		listening = false;
		closeQuietly(server);
		// Removing the endpoint first makes clients fall back to the lock check instead of
		// connecting to a closed socket.
		deleteQuietly(dir.resolve("commander.endpoint"));
		if (socketPath != null) {
			deleteQuietly(socketPath);
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Order matters: the listener stops before the lock is released, so a new instance never
		// shares the directory with a live listener.
		closed = true;
		shutdownListener();
		// Releasing the lock last is what marks this process as "no instance".
		try {
			lock.release();
		} catch (IOException e) {
			log.debug("Could not release the single-instance lock: {}", e.toString());
		}
		closeQuietly(lockChannel);
	}

	private void startListener(boolean tryUnixSocket) throws IOException {
		Path endpointPath = dir.resolve("commander.endpoint");
		// Drops an endpoint left by an earlier process before binding. A client that polls
		// meanwhile sees no endpoint and keeps polling.
		Files.deleteIfExists(endpointPath);

		String transport = null;
		String address = null;

		if (tryUnixSocket) {
			Path sock = dir.resolve("commander.sock");
			try {
				// A socket file left by an earlier process would make bind fail.
				Files.deleteIfExists(sock);
				server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
				server.bind(UnixDomainSocketAddress.of(sock));
				socketPath = sock;
				transport = "unix";
				address = sock.toString();
			} catch (IOException | UnsupportedOperationException | InvalidPathException e) {
				log.info("Unix domain socket unavailable at {} ({}); using loopback TCP", sock, e.toString());
				closeQuietly(server);
				server = null;
			}
		}

		if (server == null) {
			server = ServerSocketChannel.open(StandardProtocolFamily.INET);
			// Port 0 picks a free ephemeral port. The endpoint records only the port number, and
			// clients always connect to loopback.
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			transport = "tcp";
			address = Integer.toString(((InetSocketAddress) server.getLocalAddress()).getPort());
		}

		// Set before the accept thread starts, or acceptLoop would exit at once. The endpoint is
		// written only after bind, so any address in the file is already accepting.
		listening = true;
		new Endpoint(transport, address, token, ProcessHandle.current().pid()).write(endpointPath);
		Thread.ofVirtual().name("brivezo-single-instance").start(this::acceptLoop);
	}

	private void acceptLoop() {
		while (listening) {
			try {
				// Closing the server in shutdownListener ends the blocking accept with a
				// ClosedChannelException, which ends the loop.
				SocketChannel channel = server.accept();
				// One virtual thread per connection, so a client that never sends a line cannot
				// block other clients.
				Thread.ofVirtual().name("brivezo-single-instance-request")
						.start(() -> handleRequest(channel));
			} catch (ClosedChannelException e) {
				return;
			} catch (IOException e) {
				if (!listening) {
					return;
				}
				log.warn("Single-instance listener failed to accept a connection: {}", e.toString());
			}
		}
	}

	private void handleRequest(SocketChannel channel) {
		// The watchdog closes a silent connection after ACTIVATION_TIMEOUT, so the blocking read
		// below cannot hang forever.
		Thread timeouter = startTimeout(channel);
		try {
			String line;
			boolean accepted;
			Runnable handler;
			try (SocketChannel c = channel) {
				line = readLine(Channels.newInputStream(c));
				accepted = line != null && isActivateRequest(line);
				// The handler is claimed only after the token matches, so a rejected request can
				// never mark an activation as pending.
				handler = accepted ? claimHandler() : null;
				// The reply goes out before the handler runs, so the client does not wait for the
				// activation work.
				writeLine(c, accepted ? "OK" : "DENIED");
				if (handler != null) {
					runActivation(handler);
				}
			}
		} catch (IOException e) {
			log.debug("Single-instance request dropped: {}", e.toString());
		} finally {
			timeouter.interrupt();
		}
	}

	private boolean isActivateRequest(String line) {
		// Expected format is "ACTIVATE <token>", split at the first space. A line without a space
		// is denied.
		int separator = line.indexOf(' ');
		if (separator < 0 || !"ACTIVATE".equals(line.substring(0, separator))) {
			return false;
		}
		// MessageDigest.isEqual compares in time independent of where the bytes differ. Different
		// lengths simply give false.
		return MessageDigest.isEqual(
				line.substring(separator + 1).getBytes(StandardCharsets.US_ASCII),
				token.getBytes(StandardCharsets.US_ASCII));
	}

	private synchronized Runnable claimHandler() {
		// Register that an activation is pending only once the token was checked.
		if (activationHandler == null) {
			// With no handler yet, the activation is remembered and setActivationHandler delivers
			// it later. Several early requests collapse into one delivery.
			handlerPending = true;
		}
		return activationHandler;
	}

	private static void runActivation(Runnable handler) {
		try {
			handler.run();
		} catch (RuntimeException e) {
			log.warn("Activation handler failed: {}", e.toString(), e);
		}
	}

	private static String sendRequest(Endpoint endpoint, String request) throws IOException {
		try (SocketChannel channel = SocketChannel.open(endpoint.toSocketAddress())) {
			Thread timeouter = startTimeout(channel);
			try {
				writeLine(channel, request);
				return readLine(Channels.newInputStream(channel));
			} finally {
				timeouter.interrupt();
			}
		}
	}

	/**
	 * Whether no process holds the instance lock anymore.
	 */
	private static boolean isLockReleased(Path dir) {
		// A probe on a separate channel: tryLock succeeds only when no process holds the lock, and
		// the probe lock is released at once. An OverlappingFileLockException or any other IO
		// error counts as "still held", so the caller keeps polling until its deadline.
		try (FileChannel channel = FileChannel.open(dir.resolve("commander.lock"), CREATE, WRITE)) {
			FileLock probe = channel.tryLock();
			if (probe == null) {
				return false;
			}
			probe.release();
			return true;
		} catch (OverlappingFileLockException e) {
			return false;
		} catch (NoSuchFileException e) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean allowForeground(long pid) {
		if (!Platform.isWindows()) {
			return true;
		}
		try {
			int allowed = Function.getFunction("user32", "AllowSetForegroundWindow")
					.invokeInt(new Object[] {(int) pid});
			return allowed != 0;
		} catch (Throwable e) {
			log.debug("AllowSetForegroundWindow unavailable: {}", e.toString());
			return true;
		}
	}

	private static Thread startTimeout(SocketChannel channel) {
		return Thread.ofVirtual().start(() -> {
			try {
				Thread.sleep(ACTIVATION_TIMEOUT);
				closeQuietly(channel);
			} catch (InterruptedException ignored) {
				// request finished on time
			}
		});
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Accepts lines of up to 1024 bytes before the newline. One more byte without a newline
		// throws. A request is 73 bytes: "ACTIVATE " plus 64 hex characters.
		while (buffer.size() <= 1024) {
			int b = in.read();
			if (b < 0) {
				// Peer closed: return what was read, or null when nothing was.
				return buffer.size() == 0 ? null : buffer.toString(StandardCharsets.UTF_8);
			}
			if (b == '\n') {
				return buffer.toString(StandardCharsets.UTF_8);
			}
			buffer.write(b);
		}
		throw new IOException("Line too long");
	}

	private static void writeLine(SocketChannel channel, String line) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
		while (buffer.hasRemaining()) {
			// A single write may send only part of the buffer.
			channel.write(buffer);
		}
	}

	private static String newToken() {
		// 32 random bytes give 64 hex characters.
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	@SneakyThrows
	private static void ensureDirectory(Path dir) {
		if (Files.isDirectory(dir)) {
			return;
		}
		if (isPosix()) {
			// Owner-only permissions apply only when the directory is created here. An existing
			// directory is left unchanged.
			Files.createDirectories(dir, PosixFilePermissions
					.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
		} else {
			Files.createDirectories(dir);
		}
	}

	private static boolean isPosix() {
		return FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
	}

	private static void closeQuietly(AutoCloseable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception ignored) {
			// best-effort
		}
	}

	private static void deleteQuietly(Path path) {
		try {
			Files.deleteIfExists(path);
		} catch (IOException e) {
			log.debug("Could not delete {}: {}", path, e.toString());
		}
	}

	/** Content of {@code commander.endpoint}: how to reach the running instance. */
	static final class Endpoint {
		final String transport;
		final String address;
		final String token;
		final long pid;

		Endpoint(String transport, String address, String token, long pid) {
			this.transport = transport;
			this.address = address;
			this.token = token;
			this.pid = pid;
		}

		SocketAddress toSocketAddress() {
			return switch (transport) {
				case "unix" -> UnixDomainSocketAddress.of(address);
				// A bad port raises NumberFormatException, a RuntimeException that
				// activateExisting treats as a retryable error.
				case "tcp" -> new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(address));
				default -> throw new IllegalStateException("Unknown transport: " + transport);
			};
		}

		/** Reads the endpoint file; {@code null} when absent. */
		static Endpoint read(Path file) throws IOException {
			String content;
			try {
				content = Files.readString(file, StandardCharsets.UTF_8);
			} catch (NoSuchFileException e) {
				return null;
			}
			Properties props = new Properties();
			props.load(new StringReader(content));
			String transport = props.getProperty("transport");
			String address = props.getProperty("address");
			String token = props.getProperty("token");
			String pid = props.getProperty("pid");
			// An incomplete file is reported as an IOException, which activateExisting records and
			// then retries on the next poll.
			if (transport == null || address == null || token == null || pid == null) {
				throw new IOException("Incomplete endpoint file: " + file);
			}
			return new Endpoint(transport, address, token, Long.parseLong(pid));
		}

		/** Writes the endpoint file atomically, owner-only where POSIX permissions are supported. */
		void write(Path file) throws IOException {
			Properties props = new Properties();
			props.setProperty("transport", transport);
			props.setProperty("address", address);
			props.setProperty("token", token);
			props.setProperty("pid", Long.toString(pid));
			StringWriter writer = new StringWriter();
			props.store(writer, null);

			// The temporary file sits next to the target so the atomic move stays on one file
			// system.
			Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
			// A temporary file left from an earlier run would make createFile fail.
			Files.deleteIfExists(tmp);
			if (isPosix()) {
				// The file gets its owner-only mode before the token is written, so the token is
				// never readable by others, even briefly.
				Files.createFile(tmp, PosixFilePermissions
						.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
			}
			Files.writeString(tmp, writer.toString(), StandardCharsets.UTF_8);
			// The atomic move means readers see either the old file or the complete new one, never
			// a partly written file.
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
	}
}
