/* Stand-in for Square's Otto event bus (not served by the registry here): register() finds the
 * object's @Subscribe methods (one parameter, declared in its class or any superclass), post()
 * calls every registered subscriber whose parameter type accepts the event's class.
 * Registering an object already registered, or unregistering one that is not, does nothing:
 * the app registers the same activity both in onCreate and in BaseActivity2.onResume, and
 * unregisters the dialog context from several button handlers. */
package com.squareup.otto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Bus {

    public static final String DEFAULT_IDENTIFIER = "default";

    private final ThreadEnforcer enforcer;
    private final String identifier;

    /** Registered objects, in registration order, each with its subscriber methods. */
    private final Map<Object, List<Subscriber>> subscribers = new IdentityHashMap<Object, List<Subscriber>>();
    private final List<Object> order = new ArrayList<Object>();

    /** Events posted while a dispatch is running on the same thread wait here, as in Otto. */
    private final ThreadLocal<LinkedList<Delivery>> queue = new ThreadLocal<LinkedList<Delivery>>() {
        @Override protected LinkedList<Delivery> initialValue() {
            return new LinkedList<Delivery>();
        }
    };
    private final ThreadLocal<Boolean> dispatching = new ThreadLocal<Boolean>() {
        @Override protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    public Bus() {
        this(DEFAULT_IDENTIFIER);
    }

    public Bus(String identifier) {
        this(ThreadEnforcer.MAIN, identifier);
    }

    public Bus(ThreadEnforcer enforcer) {
        this(enforcer, DEFAULT_IDENTIFIER);
    }

    public Bus(ThreadEnforcer enforcer, String identifier) {
        this.enforcer = enforcer;
        this.identifier = identifier;
    }

    public void register(Object object) {
        if (object == null) {
            throw new NullPointerException("Object to register must not be null.");
        }
        enforcer.enforce(this);
        List<Subscriber> found = findSubscribers(object);
        synchronized (subscribers) {
            if (subscribers.containsKey(object)) {
                return;
            }
            subscribers.put(object, found);
            order.add(object);
        }
    }

    public void unregister(Object object) {
        if (object == null) {
            throw new NullPointerException("Object to unregister must not be null.");
        }
        enforcer.enforce(this);
        List<Subscriber> removed;
        synchronized (subscribers) {
            removed = subscribers.remove(object);
            order.remove(object);
        }
        if (removed != null) {
            for (Subscriber s : removed) {
                s.valid = false;
            }
        }
    }

    public void post(Object event) {
        if (event == null) {
            throw new NullPointerException("Event to post must not be null.");
        }
        enforcer.enforce(this);
        List<Subscriber> targets = new ArrayList<Subscriber>();
        synchronized (subscribers) {
            for (Object o : order) {
                for (Subscriber s : subscribers.get(o)) {
                    if (s.eventType.isAssignableFrom(event.getClass())) {
                        targets.add(s);
                    }
                }
            }
        }
        LinkedList<Delivery> pending = queue.get();
        for (Subscriber s : targets) {
            pending.add(new Delivery(event, s));
        }
        if (dispatching.get()) {
            return;
        }
        dispatching.set(Boolean.TRUE);
        boolean done = false;
        try {
            Delivery d;
            while ((d = pending.poll()) != null) {
                if (d.subscriber.valid) {
                    d.subscriber.call(d.event);
                }
            }
            done = true;
        } finally {
            dispatching.set(Boolean.FALSE);
            if (!done) {
                pending.clear();
            }
        }
    }

    /** Walks the class and its superclasses; a method overridden lower down is taken once. */
    private static List<Subscriber> findSubscribers(Object target) {
        List<Subscriber> result = new ArrayList<Subscriber>();
        Set<String> seen = new HashSet<String>();
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("java.") || name.startsWith("android.") || name.startsWith("androidx.")) {
                break;
            }
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(Subscribe.class) || m.isBridge()) {
                    continue;
                }
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1) {
                    throw new IllegalArgumentException("Method " + m + " has @Subscribe annotation but requires "
                            + params.length + " arguments.  Methods must require a single argument.");
                }
                if (Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                String key = m.getName() + "(" + params[0].getName() + ")";
                if (!seen.add(key)) {
                    continue;
                }
                m.setAccessible(true);
                result.add(new Subscriber(target, m, params[0]));
            }
        }
        return result;
    }

    @Override public String toString() {
        return "[Bus \"" + identifier + "\"]";
    }

    private static final class Subscriber {
        final Object target;
        final Method method;
        final Class<?> eventType;
        volatile boolean valid = true;

        Subscriber(Object target, Method method, Class<?> eventType) {
            this.target = target;
            this.method = method;
            this.eventType = eventType;
        }

        void call(Object event) {
            try {
                method.invoke(target, event);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException("Could not dispatch event: " + event.getClass()
                        + " to handler " + method, cause);
            }
        }
    }

    private static final class Delivery {
        final Object event;
        final Subscriber subscriber;

        Delivery(Object event, Subscriber subscriber) {
            this.event = event;
            this.subscriber = subscriber;
        }
    }
}
