/*
 * An example host app: an Activity that presents a Transact flow the way a real app does and
 * prints every callback its TransactBroadcastReceiver hears.
 */
package financial.atomic.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import financial.atomic.transact.Config
import financial.atomic.transact.Transact
import financial.atomic.transact.receiver.TransactBroadcastReceiver
import org.json.JSONObject

/**
 * An Activity that reads a web app URL and a public token from the intent that started it. It
 * builds a Config for a custom environment at that URL and presents a Transact flow with a
 * receiver that only prints. If either extra is missing, onCreate returns before presenting
 * anything.
 */
class ExampleHostActivity : AppCompatActivity() {
    /**
     * Each callback the flow delivers prints one line tagged [host]. A host app would put its own
     * handling here.
     */
    val receiver = object : TransactBroadcastReceiver() {
        override fun onLaunch() = println("[host] onLaunch")
        override fun onClose(reason: String) = println("[host] onClose reason=$reason")
        override fun onFinish(taskId: String) = println("[host] onFinish taskId=$taskId")
        override fun onInteraction(name: String, value: JSONObject) = println("[host] onInteraction $name $value")
        override fun onDataRequest(fields: List<String>, taskId: String, userId: String, identifier: String) =
            println("[host] onDataRequest $fields")
        override fun onTaskStatusUpdate(taskData: Config.TaskStatusUpdate) = println("[host] onTaskStatusUpdate $taskData")
        override fun onAuthStatusUpdate(authStatus: Config.TransactAuthStatusUpdate) = println("[host] onAuthStatusUpdate $authStatus")
        override fun onCleanup() = println("[host] onCleanup")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the URL and the token are read before presenting. A missing URL here, or a missing
        // token in the constructor argument below, leaves the Activity open but empty.
        val webAppUrl = intent.getStringExtra("webAppUrl") ?: return
        val config = Config(
            publicToken = intent.getStringExtra("publicToken") ?: return,
            environment = Config.Environment.CUSTOM,
            environmentURL = webAppUrl,
        )
        println("[host] presenting a flow from $webAppUrl")
        // The Activity, the config and the receiver are handed over together.
        Transact.present(this, config, receiver)
    }
}
