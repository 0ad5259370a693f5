package dev.brivezo.commander.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * In-process bus for the application's own events (settings, theme and function-key
 * events). Delivers synchronously on the publishing thread to every subscriber of the
 * event's type; listeners hop to the EDT themselves.
 */
@Slf4j
public final class EventBus {

	/**
	 * Copy-on-write list, so a listener may subscribe or cancel while an event is being delivered.
	 * The running publish keeps its snapshot, and the change applies from the next publish.
	 */
	private final List<Subscriber<?>> subscribers = new CopyOnWriteArrayList<>();

	/** Delivers {@code event} to every subscriber of its type; a failing listener does not stop the others. */
	public void publish(Object event) {
		for (Subscriber<?> subscriber : subscribers) {
			subscriber.deliver(event);
		}
	}

	/** Subscribes {@code listener} to events of {@code type} and its subtypes. */
	public <T> ConfigSubscription subscribe(Class<T> type, Consumer<? super T> listener) {
		Subscriber<T> subscriber = new Subscriber<>(type, listener);
		subscribers.add(subscriber);
		// Records compare by their components, so two subscriptions with the same type and
		// listener are equal. Cancel removes the first equal entry, and calling it again can
		// remove the other one.
		return () -> subscribers.remove(subscriber);
	}

	/** Same as {@link #subscribe(Class, Consumer)}. */
	public <T> ConfigSubscription listen(Class<T> type, Consumer<? super T> listener) {
		return subscribe(type, listener);
	}

	/** A subscription; {@link #cancel()} stops the deliveries. */
	@FunctionalInterface
	public interface ConfigSubscription {
		void cancel();
	}

	/** A listener and the event type it takes. */
	private record Subscriber<T>(Class<T> type, Consumer<? super T> listener) {

		void deliver(Object event) {
			// An event of a type nobody subscribed to is dropped without notice.
			if (!type.isInstance(event)) {
				return;
			}
			try {
				listener.accept(type.cast(event));
			} catch (RuntimeException e) {
				log.warn("Listener for {} failed: {}", type.getSimpleName(), e.toString(), e);
			}
		}
	}
}
