/*
 * Finds the first view in a hierarchy that is shifted to the right, using a recursive search.
 */
package financial.atomic.log

import android.view.View
import android.view.ViewGroup

/**
 * Finds the parked view: the first view with a positive `translationX`.
 *
 * Walks pre-order — at each [ViewGroup] the first child (by index) with a positive
 * translation, or containing one, wins.
 */
internal fun findParkedView(root: View): View? {
    // A translation of zero or less does not count. A matching parent is returned before its
    // children are checked.
    if (root.translationX > 0f) return root
    if (root is ViewGroup) {
        for (i in 0 until root.childCount) {
            findParkedView(root.getChildAt(i))?.let { return it }
        }
    }
    // Reached for a leaf that does not match, or for a group with no matching descendant.
    return null
}
