/*
 * STAND-IN for the part of the Android system that Robolectric records instead of doing: it hands
 * the TransactService's binder to bindService calls, starts the Activity an app asked for, and lets
 * queued background and main-thread work run, as a device would.
 */
package financial.atomic.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import financial.atomic.transact.service.TransactService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

object SystemStandIn {
    /** Creates TransactService and answers every bind to it with its binder. */
    fun provideService(app: Application): ServiceController<TransactService> {
        val controller = Robolectric.buildService(TransactService::class.java).create()
        val intent = Intent(app, TransactService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent,
            ComponentName(app, TransactService::class.java),
            controller.get().onBind(intent)
        )
        return controller
    }

    /** Builds and starts the Activity the app asked for last, or null when it asked for none. */
    fun <A : AppCompatActivity> startRequestedActivity(app: Application, type: Class<A>): ActivityController<A>? {
        val intent = shadowOf(app).nextStartedActivity ?: return null
        check(intent.component?.className == type.name) { "Started ${intent.component}, not $type" }
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Runs [block] off the main thread while the main looper turns, as on a device. */
    fun <T> drive(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Default).async { block() }
        pumpUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    /** Turns the main looper until [condition] holds; fails after about two seconds. */
    fun pumpUntil(condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        throw AssertionError("Condition not reached")
    }

    /** Lets the SDK's background and main-thread work run to its end. */
    fun settle() {
        repeat(20) {
            Thread.sleep(15)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
