/*
 * Carries the settings for a single action and turns them into a general Config with one ACTION
 * task scoped to PAY_LINK. Both type and toConfig decode and parse id again on every call, so
 * nothing is cached.
 */
package financial.atomic.transact

import financial.atomic.log.b64Decode
import org.json.JSONObject

internal data class ActionConfig(
    val id: String,
    val environment: Config.Environment = Config.Environment.PRODUCTION,
    val environmentURL: String? = null,
    val theme: Config.Theme? = null,
    val metadata: JSONObject? = null,
    val clearCookies: Boolean = false,
    val webContentsDebuggingEnabled: Boolean = false
) {

    // The id is a base64-encoded JSON object carrying the action's type and public token.
    val type: String
        get() = JSONObject(id.b64Decode()).getString("type")

    /**
     * The org.json getString call throws JSONException when the decoded id has no publicToken, and
     * the raw id is passed on unchanged as the user action.
     */
    fun toConfig(): Config = Config(
        publicToken = JSONObject(id.b64Decode()).getString("publicToken"),
        tasks = listOf(Config.Task(product = Config.Product.ACTION, userAction = Config.UserAction(id))),
        environment = environment,
        theme = theme,
        metadata = metadata,
        clearCookies = clearCookies,
        webContentsDebuggingEnabled = webContentsDebuggingEnabled,
        scope = Config.Scope.PAY_LINK,
        environmentURL = environmentURL
    )

}
