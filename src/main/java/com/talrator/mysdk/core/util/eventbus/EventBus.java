package com.talrator.mysdk.core.util.eventbus;

import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers posted events to the @Subscribe methods of registered objects, on the posting thread.
 * A method receives every event that is an instance of its parameter type. The last sticky event
 * of each class is kept and delivered to matching subscribers when they register.
 */
public class EventBus {

    private static final Logger logger = Logger.getLogger(EventBus.class);

    private static final EventBus defaultInstance = new EventBus();

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<>();

    public static EventBus getDefault() {
        return defaultInstance;
    }

    /**
     * Registering an object that is already registered does nothing.
     */
    public void register(Object subscriber) {
        List<Subscription> added = new ArrayList<>();
        synchronized (this) {
            if (isRegistered(subscriber)) {
                return;
            }
            for (Method method : subscriber.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1) {
                    added.add(new Subscription(subscriber, method));
                }
            }
            subscriptions.addAll(added);
        }
        for (Subscription subscription : added) {
            for (Object stickyEvent : stickyEvents.values()) {
                if (subscription.eventType.isInstance(stickyEvent)) {
                    invoke(subscription, stickyEvent);
                }
            }
        }
    }

    public synchronized void unregister(Object subscriber) {
        for (Subscription subscription : subscriptions) {
            if (subscription.subscriber == subscriber) {
                subscription.active = false;
                subscriptions.remove(subscription);
            }
        }
    }

    private synchronized boolean isRegistered(Object subscriber) {
        for (Subscription subscription : subscriptions) {
            if (subscription.subscriber == subscriber) {
                return true;
            }
        }
        return false;
    }

    public void post(Object event) {
        for (Subscription subscription : subscriptions) {
            if (subscription.eventType.isInstance(event)) {
                invoke(subscription, event);
            }
        }
    }

    /**
     * Replaces the kept sticky event of the same class, then posts the event.
     */
    public void postSticky(Object event) {
        stickyEvents.put(event.getClass(), event);
        post(event);
    }

    private void invoke(Subscription subscription, Object event) {
        // A subscriber unregistered by an earlier handler of the same post gets nothing more.
        if (!subscription.active) {
            return;
        }
        try {
            subscription.method.invoke(subscription.subscriber, event);
        } catch (InvocationTargetException e) {
            logger.e(LogTag.COMMON, "Subscriber " + subscription.method + " threw: " + e.getCause());
        } catch (IllegalAccessException e) {
            logger.e(LogTag.COMMON, "Cannot call subscriber " + subscription.method + ": " + e);
        }
    }

    private static class Subscription {
        final Object subscriber;
        final Method method;
        final Class<?> eventType;
        volatile boolean active = true;

        Subscription(Object subscriber, Method method) {
            this.subscriber = subscriber;
            this.method = method;
            this.eventType = method.getParameterTypes()[0];
            // Public methods of non-public classes (anonymous, nested) need this to be invoked.
            method.setAccessible(true);
        }
    }
}
