/*
 * The WebView profile the muppet's WebViews run in, apart from the host app's own WebViews: its
 * own cookies and storage. It needs a WebView provider with multi-profile support and refuses any
 * other. Once prepared, every MuppetWebView is put in it and browsers use its cookie store.
 */
package financial.atomic.muppet

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

object MuppetProfile {

    const val NAME = "muppet"

    @Volatile
    private var profile: Profile? = null

    /**
     * Creates the profile, or finds it from an earlier run. Must run on the main thread, before
     * the muppet's WebViews are created.
     *
     * @param context the context the muppet's WebViews will be created in.
     * @throws UnsupportedWebViewProviderException when the provider has no multi-profile support.
     */
    @Suppress("UNUSED_PARAMETER")
    fun prepare(context: Context) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            throw UnsupportedWebViewProviderException("multi-profile-unsupported")
        }
        profile = ProfileStore.getInstance().getOrCreateProfile(NAME)
    }

    /**
     * Puts [webView] in the prepared profile. Before [prepare] the WebView keeps the default one.
     */
    internal fun applyTo(webView: WebView) {
        profile?.let { WebViewCompat.setProfile(webView, it.name) }
    }

    /**
     * The prepared profile's cookie store, or the default one before [prepare].
     */
    internal fun cookieManager(): CookieManager =
        profile?.cookieManager ?: CookieManager.getInstance()
}
