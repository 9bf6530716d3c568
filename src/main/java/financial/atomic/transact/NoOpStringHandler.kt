/*
 * Used where a nullable-string callback is required but nothing should happen.
 */
package financial.atomic.transact

/**
 * A `(String?) -> Unit` handler that ignores the string it receives.
 */
internal object NoOpStringHandler : (String?) -> Unit {
    override fun invoke(input: String?) { }
}
