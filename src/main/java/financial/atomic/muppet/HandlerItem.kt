package financial.atomic.muppet

/**
 * A data class representing a handler item in the transaction handling system.
 *
 * Equality and hash code depend on the handler only.
 *
 * @param handler A suspend function that takes an [Emitter.Event].
 * @param removable A flag indicating whether the handler can be removed. Defaults to true.
 * @param once A flag indicating whether the handler can be executed only once. Defaults to false.
 */
internal data class HandlerItem<T>(
    val handler: suspend (Emitter.Event<T>) -> Unit,
    val removable: Boolean = true,
    val once: Boolean = false
) {
    /**
     * Hashes the handler only, matching equals, so hash collections merge items sharing a handler.
     */
    override fun hashCode(): Int = handler.hashCode()

    /**
     * removable and once are ignored; same handler means equal.
     */
    override fun equals(other: Any?): Boolean =
        if (other is HandlerItem<*>) handler == other.handler else super.equals(other)

    override fun toString(): String = "Item(handler=$handler, removable=$removable, once=$once)"
}
