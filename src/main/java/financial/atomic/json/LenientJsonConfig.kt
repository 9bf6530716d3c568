/*
 * Sets up a kotlinx Json builder to drop unknown keys and coerce unusable values to property
 * defaults.
 */
package financial.atomic.json

import kotlinx.serialization.json.JsonBuilder

object LenientJsonConfig : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.coerceInputValues = true
    }
}
