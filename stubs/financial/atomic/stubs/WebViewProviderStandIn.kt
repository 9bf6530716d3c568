/*
 * STAND-IN for a device WebView provider with multi-profile support, which Robolectric's WebView
 * lacks. These Robolectric shadows answer the MULTI_PROFILE feature check, and the MULTI_PROCESS
 * one that it comes with, with yes (every other feature keeps Robolectric's own answer), serve named profiles from an in-memory profile store
 * whose cookie, storage and permission stores are the shared WebView ones, and record which
 * profile each WebView was put in. Robolectric's WebView never draws, so the visual-state callbacks
 * posted on a WebView are held until `drawFrame(webView)` plays the device drawing its frame. Use with
 * `@Config(shadows = [ShadowApiFeature::class, ShadowProfileStoreImpl::class, ShadowWebViewCompat::class],
 * instrumentedPackages = ["androidx.webkit"])`. Without them the SDK's refusal of the provider shows.
 */
package financial.atomic.stubs

import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ServiceWorkerController
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.internal.ApiFeature
import androidx.webkit.internal.ProfileStoreImpl
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.util.WeakHashMap

@Implements(value = ApiFeature::class, isInAndroidSdk = false)
class ShadowApiFeature {
    @RealObject
    private lateinit var feature: ApiFeature

    @Implementation
    fun isSupportedByWebView(): Boolean =
        feature.publicFeatureName in STAND_IN_FEATURES ||
            reflector(ApiFeatureReflector::class.java, feature).isSupportedByWebView()

    companion object {
        /** Multi-profile support comes with a multi-process WebView, as on a device. */
        val STAND_IN_FEATURES = setOf(WebViewFeature.MULTI_PROFILE, WebViewFeature.MULTI_PROCESS)
    }

    @ForType(ApiFeature::class)
    interface ApiFeatureReflector {
        @Direct
        fun isSupportedByWebView(): Boolean
    }
}

@Implements(value = ProfileStoreImpl::class, isInAndroidSdk = false)
class ShadowProfileStoreImpl {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ProfileStore = StandInProfileStore
    }
}

@Implements(value = WebViewCompat::class, isInAndroidSdk = false)
class ShadowWebViewCompat {
    companion object {
        /** The profile each WebView was put in. */
        val profiles = WeakHashMap<WebView, String>()

        @JvmStatic
        @Implementation
        fun isMultiProcessEnabled(): Boolean = true

        /** Visual-state callbacks posted on each WebView and not yet called. */
        private val pendingFrames = WeakHashMap<WebView, MutableList<Pair<Long, WebViewCompat.VisualStateCallback>>>()

        @JvmStatic
        @Implementation
        fun postVisualStateCallback(webView: WebView, requestId: Long, callback: WebViewCompat.VisualStateCallback) {
            pendingFrames.getOrPut(webView) { mutableListOf() }.add(requestId to callback)
        }

        /** Plays the device drawing [webView]'s current frame: calls the callbacks posted on it. */
        fun drawFrame(webView: WebView) {
            pendingFrames.remove(webView)?.forEach { (requestId, callback) -> callback.onComplete(requestId) }
        }

        @JvmStatic
        @Implementation
        fun setProfile(webView: WebView, profileName: String) {
            StandInProfileStore.getOrCreateProfile(profileName)
            profiles[webView] = profileName
        }
    }
}

object StandInProfileStore : ProfileStore {
    private val profiles = LinkedHashMap<String, Profile>()

    override fun getOrCreateProfile(name: String): Profile = profiles.getOrPut(name) { StandInProfile(name) }
    override fun getProfile(name: String): Profile? = profiles[name]
    override fun getAllProfileNames(): List<String> = profiles.keys.toList()
    override fun deleteProfile(name: String): Boolean = profiles.remove(name) != null
}

class StandInProfile(private val name: String) : Profile {
    override fun getName(): String = name
    override fun getCookieManager(): CookieManager = CookieManager.getInstance()
    override fun getWebStorage(): WebStorage = WebStorage.getInstance()
    override fun getGeolocationPermissions(): GeolocationPermissions = GeolocationPermissions.getInstance()
    override fun getServiceWorkerController(): ServiceWorkerController = ServiceWorkerController.getInstance()
}
