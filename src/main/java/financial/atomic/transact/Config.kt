/*
 * The settings a host app passes to `Transact.present`: where the web app lives, which public token
 * and tasks start it, how it is presented and themed, and the task/auth/data shapes exchanged with
 * the page. `token` is what the page is initialised from: these settings as JSON, base64-encoded.
 */
package financial.atomic.transact

import android.content.Context
import android.os.Build
import financial.atomic.log.b64Encode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONArray
import org.json.JSONObject

data class Config(
    val publicToken: String,
    val tasks: List<Task>? = null,
    val environment: Environment = Environment.PRODUCTION,
    /** Base URL of the web app, used only with [Environment.CUSTOM]. */
    val environmentURL: String? = null,
    val theme: Theme? = null,
    val metadata: JSONObject? = null,
    val clearCookies: Boolean = false,
    val webContentsDebuggingEnabled: Boolean = false,
    val inspectWebContents: Boolean = false,
    val nativeAuthentication: Boolean = false,
    val uplinkSessionUrl: String? = null,
    val scope: Scope? = null,
    val presentationStyle: PresentationStyle = PresentationStyle.FULL_SCREEN,
    val platform: Platform = Platform(),
) {
    enum class Environment(val url: String) {
        PRODUCTION("https://transact.atomic.financial"),
        SANDBOX("https://transact-sandbox.atomic.financial"),
        CUSTOM("")
    }

    enum class Product(val value: String) {
        DEPOSIT("deposit"),
        VERIFY("verify"),
        SWITCH("switch"),
        PRESENT("present"),
        ACTION("action")
    }

    enum class Scope(val value: String) {
        USER_LINK("user-link"),
        PAY_LINK("pay-link")
    }

    enum class PresentationStyle {
        FULL_SCREEN,
        FORM_SHEET
    }

    /** An action the page runs; its id is a base64-encoded JSON object. */
    data class UserAction(val id: String)

    /**
     * One task of the flow. `operation` and `product` both name the product, and `action` is the
     * user action that an ACTION task runs.
     */
    data class Task(
        val product: Product? = null,
        val operation: Product? = null,
        val userAction: UserAction? = null,
        val headless: Boolean? = null,
    ) {
        val action: UserAction?
            get() = userAction
    }

    data class Theme(
        val brandColor: String? = null,
        val dark: Boolean? = null,
    )

    data class Platform(
        val name: String = "android",
        val systemVersion: String = Build.VERSION.RELEASE ?: "",
    )

    @Serializable
    data class TaskStatusUpdate(
        val taskId: String,
        val product: String? = null,
        val status: TaskStatus,
        val failReason: String? = null,
    ) {
        @Serializable
        enum class TaskStatus {
            @SerialName("processing") PROCESSING,
            @SerialName("completed") COMPLETED,
            @SerialName("failed") FAILED
        }
    }

    @Serializable
    data class TransactAuthStatusUpdate(
        val status: String,
        val company: Company? = null,
    ) {
        @Serializable
        data class Company(
            @SerialName("_id") val id: String? = null,
            val name: String? = null,
        )
    }

    @Serializable
    data class TransactDataResponse(
        val card: Card? = null,
        val identity: Identity? = null,
    ) {
        @Serializable
        data class Card(
            val number: String,
            val expiry: String,
            val cvv: String,
        )

        @Serializable
        data class Identity(
            val firstName: String? = null,
            val lastName: String? = null,
            val postalCode: String? = null,
            val address: String? = null,
            val city: String? = null,
            val state: String? = null,
            val phone: String? = null,
            val email: String? = null,
        )
    }

    /** The public token the page starts from. */
    fun resolvedPublicToken(): String = publicToken

    fun resolvedTasks(): List<Task>? = tasks

    /**
     * The JSON the page is initialised from, base64-encoded. The app's package name goes with it
     * so the page knows which app hosts it.
     */
    fun token(context: Context): String {
        val json = JSONObject()
            .put("publicToken", resolvedPublicToken())
            .put("inSdk", true)
            .put("platform", JSONObject()
                .put("name", platform.name)
                .put("systemVersion", platform.systemVersion)
                .put("packageName", context.packageName))
            .put("presentationStyle", presentationStyle.name)
            .put("nativeAuthentication", nativeAuthentication)
        resolvedTasks()?.let { list ->
            json.put("tasks", JSONArray(list.map { task ->
                JSONObject()
                    .put("product", task.product?.value)
                    .put("operation", task.operation?.value)
                    .put("action", task.action?.id)
                    .put("headless", task.headless)
            }))
        }
        theme?.let { json.put("theme", JSONObject().put("brandColor", it.brandColor).put("dark", it.dark)) }
        metadata?.let { json.put("metadata", it) }
        scope?.let { json.put("scope", it.value) }
        uplinkSessionUrl?.let { json.put("uplinkSessionUrl", it) }
        return json.toString().b64Encode()
    }
}
