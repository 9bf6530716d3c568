/*
 * Hides the soft keyboard for the window that holds a view, after clearing whatever focus its
 * hierarchy has.
 */
package financial.atomic.log

import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager

internal fun View.hideKeyboard() {
    rootView.findFocus()?.clearFocus()

    // On API 30 and above the insets controller also hides the IME. The InputMethodManager call
    // below runs on every API level.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        windowInsetsController?.hide(WindowInsets.Type.ime())
    }

    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(windowToken, 0)
}
