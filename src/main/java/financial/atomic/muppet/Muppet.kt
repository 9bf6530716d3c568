/*
 * The muppet's entry point: launches browsers and keeps a log of what their pages do (new pages,
 * blocked hosts, failed navigations and operations, and with debug on the pages' console lines).
 * Log lines go to the listeners added with onLog.
 */
package financial.atomic.muppet

import android.content.Context
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebView
import financial.atomic.muppet.inter.Browser as InterBrowser
import financial.atomic.muppet.inter.Page as InterPage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * @param context the context browsers are created in.
 * @param name names this muppet in its log tag.
 * @param debug makes the WebViews inspectable and logs the pages' console lines.
 */
class Muppet(private val context: Context, val name: String, private val debug: Boolean) {

    private val tag = "Muppet:$name"
    private val logListeners = CopyOnWriteArrayList<(priority: Int, tag: String, message: String) -> Unit>()

    /**
     * Adds a listener for log lines; priority is an android.util.Log level such as Log.WARN.
     */
    fun onLog(listener: (priority: Int, tag: String, message: String) -> Unit) {
        this.logListeners.add(listener)
    }

    /**
     * Launches a browser whose pages this muppet logs.
     */
    fun launch(): Browser {
        WebView.setWebContentsDebuggingEnabled(this.debug)
        val browser = Browser(this.context)
        this.watch(browser)
        this.log(Log.DEBUG, "Browser launched: ${browser.handle()}")
        return browser
    }

    internal fun log(priority: Int, message: String) {
        for (listener in this.logListeners) {
            listener(priority, this.tag, message)
        }
    }

    /**
     * Logs the events of every page [browser] opens from now on.
     */
    internal fun watch(browser: InterBrowser<*>) {
        browser.on(Browser.Event.page) { event ->
            val page = event.data as? InterPage<*> ?: return@on
            this.log(Log.DEBUG, "Page opened: ${page.handle()} in ${browser.handle()}")
            page.on(Page.Event.console) { console ->
                val message = console.data as? ConsoleMessage ?: return@on
                if (this.debug) {
                    val priority = when (message.messageLevel()) {
                        ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
                        ConsoleMessage.MessageLevel.WARNING -> Log.WARN
                        else -> Log.DEBUG
                    }
                    this.log(
                        priority,
                        "${page.handle()} console: ${message.message()} (${message.sourceId()}:${message.lineNumber()})"
                    )
                }
            }
            page.on(Page.Event.hostblocked) { blocked ->
                this.log(Log.WARN, "${page.handle()} host blocked: ${blocked.data}")
            }
            page.on(Page.Event.error) { error ->
                this.log(Log.ERROR, "${page.handle()} navigation failed: ${error.data}")
            }
            page.on(Page.Event.operationFailed) { failure ->
                this.log(Log.ERROR, "${page.handle()} operation failed: ${failure.data}")
            }
        }
    }
}
