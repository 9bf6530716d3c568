/*
 * Usable as the builder action for Json(...): it ignores unrecognized fields and falls back to
 * property defaults for mismatched values.
 */
package financial.atomic.json

import kotlinx.serialization.json.JsonBuilder

object LenientJsonConfigAlt : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.coerceInputValues = true
    }
}
