/*
 * Lets a page ask for a browser of its own: the page calls createBrowser() on the object the
 * muppet exposes to it, the muppet's owner builds the browser, and the page gets its handle back.
 */
package financial.atomic.muppet

import android.os.Looper
import android.webkit.JavascriptInterface
import android.util.Log
import androidx.annotation.Keep
import financial.atomic.muppet.inter.Browser as InterBrowser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * The name the injector is exposed under in the page, as window.Muppet.
 */
const val INJECTOR_NAME = "Muppet"

/**
 * Exposes an injector on [page]: each createBrowser() call from the page's script gets a browser
 * from [createBrowser], which this muppet then logs, and returns its handle.
 */
suspend fun Muppet.inject(page: Page, createBrowser: () -> InterBrowser<*>) {
    page.exposeObject(INJECTOR_NAME, BrowserInjector(this, createBrowser))
}

/**
 * The object a page reaches as window.Muppet.
 */
class BrowserInjector internal constructor(
    private val muppet: Muppet,
    private val factory: () -> InterBrowser<*>,
) {

    /**
     * Builds a browser on the main thread and returns its handle. Calls from the page's script
     * arrive on another thread and wait for it.
     */
    @JavascriptInterface
    @Keep
    fun createBrowser(): String =
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.inject()
        } else {
            runBlocking(Dispatchers.Main) { this@BrowserInjector.inject() }
        }

    private fun inject(): String {
        val browser = this.factory()
        this.muppet.watch(browser)
        this.muppet.log(Log.DEBUG, "Browser injected: ${browser.handle()}")
        return browser.handle()
    }
}
