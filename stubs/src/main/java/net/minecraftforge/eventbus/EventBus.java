// Stand-in for Forge's net.minecraftforge.eventbus.EventBus, not the real one.
package net.minecraftforge.eventbus;

import java.lang.reflect.*;
import java.util.*;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.*;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call,
                            Set<Class<?>> rejected, Object owner) {}

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        int before = listeners.size();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
                m.setAccessible(true);
                Object receiver = statics ? null : target;
                add(new Listener(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), e -> invoke(m, receiver, e), null, target));
            }
        }
        if (listeners.size() == before)
            throw new IllegalArgumentException(cls.getName() + " has no @SubscribeEvent methods, but register was called anyway.");
    }

    private static void invoke(Method m, Object receiver, Event e) {
        try {
            m.invoke(receiver, e);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException r) throw r;
            if (ex.getCause() instanceof Error err) throw err;
            throw new RuntimeException(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = declaredType(consumer);
        @SuppressWarnings("unchecked") Consumer<Event> call = (Consumer<Event>) consumer;
        // When the consumer's event type can't be read, the listener is filed under Event with an
        // empty rejected set, and post then learns which event classes fail its cast, whereas
        // Forge resolves the lambda's event type when the listener is added.
        add(new Listener(type == null ? Event.class : type, EventPriority.NORMAL, false, call, type == null ? new HashSet<>() : null, consumer));
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        @SuppressWarnings("unchecked") Consumer<Event> call = (Consumer<Event>) consumer;
        add(new Listener(eventType, priority, receiveCanceled, call, null, consumer));
    }

    private void add(Listener l) {
        // stable: keep registration order within the same priority
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority().ordinal() <= l.priority().ordinal()) i++;
        listeners.add(i, l);
    }

    // Anonymous/named Consumer classes reveal their type; lambdas and method refs do not (null then).
    private static Class<?> declaredType(Object consumer) {
        for (Class<?> c = consumer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces())
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class && p.getActualTypeArguments()[0] instanceof Class<?> k) return k;
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals("accept") && !m.isBridge() && m.getParameterCount() == 1 && m.getParameterTypes()[0] != Object.class) return m.getParameterTypes()[0];
        }
        return null;
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : List.copyOf(listeners)) {
            if (!l.type().isInstance(event) || (l.rejected() != null && l.rejected().contains(event.getClass()))) continue;
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            if (l.rejected() == null) { l.call().accept(event); continue; }
            try {
                l.call().accept(event);
            } catch (ClassCastException ex) {
                // a lambda of another event type fails its own cast before running; that cast shows up as thrown right here
                StackTraceElement top = ex.getStackTrace().length == 0 ? null : ex.getStackTrace()[0];
                // A ClassCastException whose top frame is not this class is rethrown; otherwise
                // the event's class is added to rejected, so this listener is skipped for that
                // class from then on.
                if (top == null || !top.getClassName().equals(EventBus.class.getName())) throw ex;
                l.rejected().add(event.getClass());
            }
        }
        return event.isCanceled();
    }

    @Override
    public void unregister(Object target) { listeners.removeIf(l -> l.owner() == target); }

    @Override
    public List<Object> listeners(Class<? extends Event> type) {
        return listeners.stream().filter(l -> l.type().isAssignableFrom(type) && (l.rejected() == null || !l.rejected().contains(type)))
                .map(Listener::owner).distinct().toList();
    }
}
