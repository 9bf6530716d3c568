/*
 * Turns Transact event broadcasts into calls on overridable callbacks. onReceive reads the "type"
 * and "data" extras, checks the intent action and the instance ID, then dispatches on the event
 * type. For most events it calls the raw JSONObject overload first and then an overload with
 * fields pulled out of the same object, so a subclass can override whichever form it needs. Every
 * callback does nothing by default except onOpenURL(Uri, Context?), which opens the URL in a view
 * activity. Instance-scoped receivers are unregistered through Transact once their own instance
 * reports cleanup.
 */
package financial.atomic.transact.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import financial.atomic.log.Logger
import financial.atomic.transact.Config
import financial.atomic.transact.Transact
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * BroadcastReceiver to communicate with Transact GUI.
 *
 * Instance-scoped: Receivers with an [instanceId] only receive events from their associated
 * [Transact] instance. Receivers without an instance ID receive events from all instances.
 *
 * Override the methods of interest (see implemented methods for examples).
 */
public abstract class TransactBroadcastReceiver : BroadcastReceiver() {
    
    /** Instance ID of the Transact instance this receiver is associated with */
    var instanceId: String? = null
        /**
         * Only code in the same module can assign this; subclasses and app code can read it. A
         * null value makes the receiver global.
         */
        internal set
    
    /** Called when interaction with GUI begins */
    open fun onLaunch() {}
    
    /** Called when interaction with GUI is closed. */
    open fun onClose(reason: String) {}
    
    /** Called when interaction with GUI is closed. */
    open fun onClose(data: JSONObject) {}
    
    /** Called when the Transact instance is cleaned up. */
    open fun onCleanup() {}
    
    /** Called when GUI interaction takes place. */
    open fun onInteraction(name: String, value: JSONObject) {}
    
    /** Called when GUI interaction takes place. */
    open fun onInteraction(data: JSONObject) {}
    
    /** Called when GUI task finishes. */
    open fun onFinish(taskId: String) {}
    
    /** Called when GUI task finishes. */
    open fun onFinish(data: JSONObject) {}
    
    /** Called when GUI requests client validation of user data. */
    open fun onDataRequest(fields: List<String>, taskId: String, userId: String, identifier: String) {}
    
    /**
     * Called when GUI requests client validation of user data.
     *
     * Raw JSONObject provides access to all non-standard keys.
     * fields: An array of user data fields for validation.
     * taskId: Task identifier.
     * userId: User identifier for which this request is being made.
     * identifier: Identifier of the request.
     */
    open fun onDataRequest(data: JSONObject) {}
    
    /** Called when GUI requests that the client engage with a URL. */
    open fun onOpenURL(url: Uri, context: Context?) {
        // When no context is passed, the URL is not opened and nothing is reported.
        context?.let {
            val intent = Intent(Intent.ACTION_VIEW, url).apply {
                // A broadcast receiver's context is not an Activity, so Android needs this flag to
                // start an activity from it.
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtras(
                    Bundle().apply {
                        // The flag is sent as an extra on the view intent, and the app that
                        // handles the URL decides whether to use it.
                        putBoolean("new_window", true)
                    }
                )
            }
            it.startActivity(intent)
        }
    }
    
    /**
     * Called when GUI requests that the client engage with a URL.
     *
     * Raw JSONObject provides access to all non-standard keys.
     * url: URL to engage.
     */
    open fun onOpenURL(data: JSONObject, context: Context?) {}
    
    /** Called when background task status updates. */
    open fun onTaskStatusUpdate(taskData: Config.TaskStatusUpdate) {}
    
    /**
     * Called when background task status updates.
     *
     * Raw JSONObject provides access to all non-standard keys.
     */
    open fun onTaskStatusUpdate(data: JSONObject) {}
    
    /** Called when auth status changes. */
    open fun onAuthStatusUpdate(authStatus: Config.TransactAuthStatusUpdate) {}
    
    /**
     * Called when authentication status changes.
     *
     * Raw JSONObject provides access to all non-standard keys.
     */
    open fun onAuthStatusUpdate(data: JSONObject) {}
    
    /**
     * Called when GUI requests debug logging.
     *
     * Raw JSONObject provides access to all non-standard keys.
     * level: Log level.
     * tag: Log tag.
     * message: Log message.
     */
    open fun onDebugLog(level: String, tag: String, message: String, data: JSONObject) {}
    
    /**
     * Steps run in a fixed order: extras check, event type parse, data parse, action check,
     * instance filter, then dispatch.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val extras = intent?.extras
        // An intent without extras is dropped without any log entry.
        if (intent == null || extras == null) return
        
        val type = try {
            // An unknown type name makes valueOf throw IllegalArgumentException, which is logged
            // before the event is discarded.
            Transact.Event.valueOf(extras.getString("type")!!)
        } catch (err: IllegalArgumentException) {
            Logger.error(
                tag = "TBR",
                msg = "Invalid Event Type",
                throwable = err
            )
            return
        }
        
        // A missing payload becomes an empty object, so every opt lookup below returns its
        // default.
        val data = extras.getString("data") ?: "{}"
        val dataObj = JSONObject(data)
        
        // Validate intent action
        fun hasValidIntentAction(): Boolean {
            // The type and data are parsed before this check, so an intent with the wrong action
            // is still parsed before it is rejected.
            return intent.action == Transact.ACTION_EVENT
        }
        
        if (!hasValidIntentAction()) {
            Logger.warn("TBR", "Invalid Intent Action: ${intent.action}")
            return
        }
        
        // Validate event is for this receiver's instance (if receiver is instance-scoped)
        val receiverId = instanceId
        val eventInstanceId = extras.getString("instanceId")
        
        // Instance-scoped receiver: only receive events matching this instance
        // Global receiver (null ID): receives all instance events
        if (receiverId != null && eventInstanceId != null) {
            if (eventInstanceId != receiverId) {
                // Event is for a different instance - skip this instance-scoped receiver
                return
            }
        }
        
        when (type) {
            Transact.Event.LAUNCH -> {
                onLaunch()
            }
            Transact.Event.CLOSE -> {
                val reason = dataObj.optString("reason")
                // The raw overload runs before the string overload, so a subclass that overrides
                // both sees the full object first.
                onClose(dataObj)
                onClose(reason)
            }
            Transact.Event.CLEANUP -> {
                onCleanup()
                // Unregister the instance-scoped receiver after cleanup of its instance
                if (receiverId != null && eventInstanceId == receiverId) {
                    Transact.unregisterAfterCleanup(receiverId, this)
                }
            }
            Transact.Event.INTERACTION -> {
                val interactionName = dataObj.optString("name")
                // A missing or non-object "value" becomes an empty object, so the two-argument
                // overload never receives null.
                val value = dataObj.optJSONObject("value") ?: JSONObject()
                onInteraction(dataObj)
                onInteraction(interactionName, value)
            }
            Transact.Event.FINISH -> {
                val taskId = dataObj.optString("taskId")
                onFinish(dataObj)
                onFinish(taskId)
            }
            Transact.Event.DATA_REQUEST -> {
                val fields = ArrayList<String>()
                // A missing "fields" array gives an empty list. Otherwise the items keep their
                // array order.
                val dataArray = dataObj.optJSONArray("fields") ?: JSONArray()
                for (i in 0 until dataArray.length()) {
                    fields.add(dataArray.getString(i))
                }
                onDataRequest(dataObj)
                val taskId = dataObj.optString("taskId")
                val userId = dataObj.optString("userId")
                val identifier = dataObj.optString("identifier")
                onDataRequest(fields, taskId, userId, identifier)
            }
            Transact.Event.OPEN_URL -> {
                onOpenURL(dataObj, context)
                // The raw overload runs first, but the URL still opens through the default Uri
                // overload. Overriding only the JSONObject version does not stop the default
                // launch; the Uri version must be overridden too.
                val uri = Uri.parse(dataObj.optString("url"))
                onOpenURL(uri, context)
            }
            Transact.Event.TASK_STATUS_UPDATE -> {
                // Decoding runs before either callback. If the payload cannot be decoded into
                // TaskStatusUpdate, neither overload is called. Unknown keys are ignored, and the
                // raw object still keeps them.
                val task = try {
                    Json { ignoreUnknownKeys = true }.decodeFromString<Config.TaskStatusUpdate>(dataObj.toString())
                } catch (err: SerializationException) {
                    return
                }
                onTaskStatusUpdate(dataObj)
                onTaskStatusUpdate(task)
            }
            Transact.Event.AUTH_STATUS_UPDATE -> {
                // This works the same way as the task update: it decodes first, then calls the raw
                // overload, then the typed overload.
                val authStatus = try {
                    Json { ignoreUnknownKeys = true }.decodeFromString<Config.TransactAuthStatusUpdate>(dataObj.toString())
                } catch (err: SerializationException) {
                    return
                }
                onAuthStatusUpdate(dataObj)
                onAuthStatusUpdate(authStatus)
            }
            Transact.Event.DEBUG_LOG -> {
                val level = dataObj.optString("level")
                val tag = dataObj.optString("tag")
                val message = dataObj.optString("message")
                // Debug logs have a single callback, which gets both the extracted fields and the
                // full object.
                onDebugLog(level, tag, message, dataObj)
            }
            else -> {}
        }
    }
}
