/*
 * Builds a root injector with AppConfig's type listener and a child injector with its injection
 * listener. It checks that each @PostConstruct runs once, in creation order, across both
 * injectors. It also checks that destroy runs the recorded @PreDestroy methods in reverse order,
 * and only once even when destroy is called twice.
 */
package dev.brivezo.commander.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** {@code @PostConstruct} and {@code @PreDestroy} run through the injectors' lifecycle listener. */
class AppConfigTest {

	/**
	 * Static shared log, so the test clears it before it starts.
	 */
	static final List<String> calls = new ArrayList<>();

	@Singleton
	static class Service {
		@PostConstruct
		void start() {
			calls.add("start service");
		}

		@PreDestroy
		void stop() {
			calls.add("stop service");
		}
	}

	@Singleton
	static class Later {
		@Inject
		Service service;

		/**
		 * A private lifecycle method, which the listener must still invoke.
		 */
		@PostConstruct
		private void start() {
			calls.add("start later");
		}

		@PreDestroy
		void stop() {
			calls.add("stop later");
		}
	}

	/** Per-workspace object, created by a child injector as WorkspaceScreenFactory does. */
	static class Window {
		/**
		 * Injected from the root injector's singleton, so Service is not created a second time.
		 */
		@Inject
		Service service;

		@PostConstruct
		void init() {
			calls.add("init window");
		}
	}

	@Test
	void postConstructRunsOnceInParentAndChildAndPreDestroyRunsInReverse() {
		calls.clear();
		AppConfig config = new AppConfig();
		Injector root = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				// The root injector registers the type listener.
				bindListener(Matchers.any(), config.typeListener());
				bind(Service.class).asEagerSingleton();
				bind(Later.class).asEagerSingleton();
			}
		});
		Injector child = root.createChildInjector(new AbstractModule() {
			@Override
			protected void configure() {
				// The child registers the injection listener instead. Window has no @PreDestroy,
				// so it adds nothing to the stop list.
				bindListener(Matchers.any(), config.injectionListener());
				bind(Window.class).in(Singleton.class);
			}
		});
		child.getInstance(Window.class);
		config.destroy();
		// The second destroy must not run any stop method again.
		config.destroy();

		// Service starts before Later, the order they are bound and injected, and the stops come
		// in reverse.
		assertEquals(List.of("start service", "start later", "init window", "stop later", "stop service"), calls);
	}
}
