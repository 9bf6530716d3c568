/*
 * Computes diff-match-patch patches from this string to another and returns them serialized as
 * patch text.
 */
package financial.atomic.transact.util

import com.sksamuel.diffpatch.DiffMatchPatch

/** Returns the textual patch that turns this string into [other]. */
internal fun String.diff(other: String): String {
    val differ = DiffMatchPatch()
    return differ.patch_toText(differ.patch_make(this, other))
}
