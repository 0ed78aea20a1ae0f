// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus, not the real one.
package net.minecraftforge.eventbus.api;

import java.util.List;
import java.util.function.Consumer;

public interface IEventBus {
    /** An object registers its instance @SubscribeEvent methods, a Class its static ones. */
    void register(Object target);

    /** Event type taken from the consumer's declared type, else learnt from the lambda's own cast. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Returns true when the event ended up canceled. */
    boolean post(Event event);

    /** Removes what was registered with this object, class or consumer. */
    void unregister(Object target);

    /** Host: owners (object, class or consumer) of the listeners an event of this type would reach; a lambda counts until a post showed it takes another type. */
    List<Object> listeners(Class<? extends Event> type);
}
