package financial.atomic.muppet

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

open class Emitter<T> {
    /**
     * Handlers are keyed by event type name. Each set is backed by a ConcurrentHashMap, so emit
     * can iterate over it while handlers are added or removed.
     */
    private val handlers = ConcurrentHashMap<String, MutableSet<HandlerItem<T>>>()

    class Event<T>(
        val type: String,
        val data: T? = null,
    )

    /**
     * Registers an one-time event handler.
     *
     * @param type an event type.
     * @param handler a function to call when the event occurs.
     */
    fun once(
        type: String,
        handler: suspend (Event<T>) -> Unit
    ) = register(type, HandlerItem(handler, once = true))

    /**
     * Registers an one-time event handler.
     *
     * @param type an event type.
     * @param handler a function to call when the event occurs.
     */
    fun <E : Enum<E>> once(
        type: Enum<E>,
        handler: suspend (Event<T>) -> Unit
    ) = once(type.name, handler)

    /**
     * Registers an event handler.
     *
     * @param type an event type.
     * @param handler a function to call when the event occurs.
     */
    fun on(
        type: String,
        handler: suspend (Event<T>) -> Unit
    ) = register(type, HandlerItem(handler))

    /**
     * Registers an event handler.
     *
     * @param type an event type.
     * @param handler a function to call when the event occurs.
     */
    fun <E : Enum<E>> on(
        type: Enum<E>,
        handler: suspend (Event<T>) -> Unit
    ) = register(type.name, HandlerItem(handler))

    /**
     * Registers an event handler.
     *
     * @param type an event type.
     * @param removable if it should be removed when turned off with a null handler.
     * @param handler a function to call when the event occurs.
     */
    fun on(
        type: String,
        removable: Boolean,
        handler: suspend (Event<T>) -> Unit
    ) = register(type, HandlerItem(handler, removable))

    /**
     * Registers an event handler.
     *
     * @param type an event type.
     * @param removable if it should be removed when turned off with a null handler.
     * @param handler a function to call when the event occurs.
     */
    fun <E : Enum<E>> on(
        type: Enum<E>,
        removable: Boolean,
        handler: suspend (Event<T>) -> Unit
    ) = register(type.name, HandlerItem(handler, removable))

    /**
     * Turns off an event handler or handlers.
     *
     * @param type an event type.
     * @param handler a specific handler to turn off.
     */
    fun off(
        type: String,
        handler: (suspend (Event<T>) -> Unit)? = null,
    ) {
        if (handler != null) {
            handlers[type]?.remove(HandlerItem(handler))
        } else {
            // With no specific handler, only items registered as removable are dropped. All other
            // handlers for the type stay registered.
            val i = handlers[type]?.iterator()
            while (i != null && i.hasNext()) {
                val item = i.next()
                if (item.removable) {
                    i.remove()
                }
            }
        }
    }

    /**
     * Turns off an event handler or handlers.
     *
     * @param type an event type.
     * @param handler a specific handler to turn off.
     */
    fun <E : Enum<E>> off(
        type: Enum<E>,
        handler: (suspend (Event<T>) -> Unit)? = null
    ) = off(type.name, handler)

    /**
     * Emits an event with data.
     *
     * @param type an event type.
     * @param data data to deliver to handlers.
     */
    suspend fun emit(type: String, data: T? = null) = emit(Event(type, data))

    /**
     * Emits an event with data.
     *
     * @param type an event type.
     * @param data data to deliver to handlers.
     */
    suspend fun <E : Enum<E>> emit(type: Enum<E>, data: T? = null) = emit(Event(type.name, data))

    /**
     * Emits an event with data.
     *
     * @param event an instance of Event.
     */
    suspend fun emit(event: Event<T>): Event<T> {
        // The iterator is weakly consistent, so a handler registered during this emit may or may
        // not be called.
        val i = handlers[event.type]?.iterator()
        while (i != null && i.hasNext()) {
            val item = i.next()
            // A one-time handler is removed before it runs. If it emits the same type again, it is
            // not called a second time. It also stays removed if it throws.
            if (item.once) {
                i.remove()
            }
            // An exception from a handler propagates out of emit and skips the handlers after it.
            item.handler(event)
        }
        return event
    }

    /**
     * Internally registers a HandlerItem.
     */
    private fun register(type: String, item: HandlerItem<T>): suspend (Event<T>) -> Unit {
        // ConcurrentMap.getOrPut keeps one set per type even when callers race, though the new
        // empty set may be created and discarded.
        val set = handlers.getOrPut(type) { Collections.newSetFromMap(ConcurrentHashMap()) }
        // An item equal to one already registered is not added twice.
        set.add(item)
        // The handler is returned so the caller can later pass it to off.
        return item.handler
    }
}
