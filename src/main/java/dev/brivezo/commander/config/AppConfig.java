package dev.brivezo.commander.config;

import com.google.inject.TypeLiteral;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Lifecycle support for the injectors: runs {@link PostConstruct} methods once an instance is
 * injected and records the instances with {@link PreDestroy} methods, which {@link #destroy()}
 * runs in reverse order of creation when the application exits. Guice does neither by itself.
 */
@Slf4j
public final class AppConfig {

	/**
	 * ClassValue caches the scan per class, so each type's methods are looked up once.
	 */
	private static final ClassValue<List<Method>> POST_CONSTRUCT = annotated(PostConstruct.class);
	private static final ClassValue<List<Method>> PRE_DESTROY = annotated(PreDestroy.class);

	private final LifecycleListener listener = new LifecycleListener();
	/**
	 * Guarded by itself: instances may be injected on any thread.
	 */
	private final List<Object> destroyable = new ArrayList<>();

	/** The listener for the root injector. */
	public TypeListener typeListener() {
		return listener;
	}

	/**
	 * The listener for a workspace's child injector. It is the root listener itself: a child
	 * injector also runs its parent's listeners, and Guice registers one listener once per type,
	 * so {@link PostConstruct} runs exactly once.
	 */
	public TypeListener injectionListener() {
		return listener;
	}

	/** Runs the recorded {@link PreDestroy} methods, the last created instance first, each once. */
	public void destroy() {
		List<Object> instances;
		synchronized (destroyable) {
			// Copies and clears under the lock, so a second destroy() finds nothing and each
			// method runs once. The methods run outside the lock. An instance created while they
			// run is recorded, but not destroyed by this call.
			instances = new ArrayList<>(destroyable);
			destroyable.clear();
		}
		// Last created first. Dependencies are usually created before the instances that use them,
		// so they outlive their users.
		for (Object instance : instances.reversed()) {
			for (Method method : PRE_DESTROY.get(instance.getClass())) {
				try {
					invoke(method, instance);
				} catch (RuntimeException e) {
					log.warn("@PreDestroy {}.{} failed: {}", instance.getClass().getSimpleName(), method.getName(), e.toString(), e);
				}
			}
		}
	}

	/** Per type, the methods with {@code annotation}, found once. */
	private static ClassValue<List<Method>> annotated(Class<? extends Annotation> annotation) {
		return new ClassValue<>() {
			@Override
			protected List<Method> computeValue(Class<?> type) {
				List<Method> methods = new ArrayList<>();
				// Declared methods of every class up to Object, private ones included. Methods
				// with parameters are silently skipped. Order within one class follows
				// getDeclaredMethods, which is unspecified.
				for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
					for (Method method : c.getDeclaredMethods()) {
						if (method.isAnnotationPresent(annotation) && method.getParameterCount() == 0) {
							methods.add(method);
						}
					}
				}
				// Superclass methods first.
				return methods.reversed();
			}
		};
	}

	private static void invoke(Method method, Object instance) {
		try {
			// Lets private and package-private lifecycle methods be called.
			method.setAccessible(true);
			method.invoke(instance);
		} catch (InvocationTargetException e) {
			// Rethrows the method's own runtime exception unwrapped; checked causes are wrapped in
			// IllegalStateException.
			throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hears every type and, for those with lifecycle methods, registers itself as injection listener. */
	private final class LifecycleListener implements TypeListener, InjectionListener<Object> {

		@Override
		public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
			// Registers only for types with lifecycle methods, so other injections skip the
			// listener.
			if (!POST_CONSTRUCT.get(type.getRawType()).isEmpty() || !PRE_DESTROY.get(type.getRawType()).isEmpty()) {
				encounter.register(this);
			}
		}

		@Override
		public void afterInjection(Object injectee) {
			// A throwing @PostConstruct leaves before the instance is recorded, so its @PreDestroy
			// never runs.
			for (Method method : POST_CONSTRUCT.get(injectee.getClass())) {
				invoke(method, injectee);
			}
			// Checks the instance's runtime class, which may be a subclass of the type that was
			// heard.
			if (!PRE_DESTROY.get(injectee.getClass()).isEmpty()) {
				synchronized (destroyable) {
					destroyable.add(injectee);
				}
			}
		}
	}
}
