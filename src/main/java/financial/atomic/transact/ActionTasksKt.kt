package financial.atomic.transact

import financial.atomic.transact.util.b64Decode
import org.json.JSONObject

/**
 * True only when resolved tasks exist and at least one has ACTION as operation or product. Null
 * tasks give false.
 */
internal fun Config.hasActionTask(): Boolean =
    resolvedTasks()
        ?.filter { it.operation == Config.Product.ACTION || it.product == Config.Product.ACTION }
        ?.isNotEmpty() ?: false

/**
 * An action task is headless if flagged so, or if its id decodes to JSON with type "refresh".
 * Undecodable ids count as not headless.
 */
internal fun Config.hasHeadlessActionTask(): Boolean =
    resolvedTasks()
        ?.filter { it.operation == Config.Product.ACTION || it.product == Config.Product.ACTION }
        ?.any { task ->
            task.headless == true ||
            (task.action?.id?.let { id ->
                runCatching { JSONObject(b64Decode(id)).optString("type") == "refresh" }.getOrDefault(false)
            } ?: false)
        } ?: false
