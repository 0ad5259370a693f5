/*
 * Checks EventBus delivery by event class. A throwing subscriber does not stop later subscribers,
 * a String subscriber never sees a settings event, and a cancelled subscription from listen
 * receives nothing more.
 */
package dev.brivezo.commander.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.brivezo.commander.event.SettingChangedEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Delivery of the application's own events. */
class EventBusTest {

	@Test
	void deliversByTypeDespiteAFailingListenerUntilCancelled() {
		EventBus bus = new EventBus();
		List<Object> received = new ArrayList<>();
		bus.subscribe(SettingChangedEvent.class, event -> {
			throw new IllegalStateException("broken listener");
		});
		EventBus.ConfigSubscription subscription = bus.listen(SettingChangedEvent.class, received::add);
		bus.subscribe(String.class, received::add);

		SettingChangedEvent event = new SettingChangedEvent(this, "MainWindow", "fontSize", 15);
		bus.publish(event);
		subscription.cancel();
		// Published after cancel, so only the first event may arrive.
		bus.publish(new SettingChangedEvent(this, "MainWindow", "fontSize", 16));

		assertEquals(List.of(event), received);
	}
}
