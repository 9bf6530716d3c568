/*
 * The WebView the muppet's pages run in: it joins the muppet's profile as soon as it exists and
 * has JavaScript and DOM storage on, which the pages' scripts and event bridge need.
 */
package financial.atomic.muppet

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/**
 * Open for subclasses that add their own touch and key handling.
 */
@SuppressLint("SetJavaScriptEnabled")
open class MuppetWebView(context: Context) : WebView(context) {

    init {
        // The profile must be set before anything else is done with the WebView
        MuppetProfile.applyTo(this)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
