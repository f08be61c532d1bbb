// Stand-in for VK's sign-in and API service (com.vk.api.sdk), which no registry here serves: only
// what xd.vk.VKWrapper calls. Login asks VK's login screen for a result and saves the token it
// answers; a request is answered here from what was sent.
package com.vk.api.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.exceptions.VKAuthException
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

object VK {
    private const val LOGIN_REQUEST_CODE = 282
    private var config: VKApiConfig? = null
    private val tokenExpiredHandlers = ArrayList<VKTokenExpiredHandler>()

    fun setConfig(config: VKApiConfig) {
        this.config = config
    }

    fun login(activity: Activity, scopes: Collection<VKScope>) {
        val intent = Intent("com.vkontakte.android.action.SDK_AUTH").putExtra("client_id", config!!.appId)
            .putExtra("scope", scopes.joinToString(",") { it.name.lowercase() })
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: VKAuthCallback): Boolean {
        if (requestCode != LOGIN_REQUEST_CODE) return false
        val accessToken = data?.getStringExtra("access_token")
        val userId = data?.getStringExtra("user_id")
        if (resultCode == Activity.RESULT_OK && accessToken != null && userId != null) {
            val token = VKAccessToken(userId, accessToken)
            token.save(config!!.storage)
            callback.onLogin(token)
        } else {
            callback.onLoginFailed(VKAuthException(data?.getIntExtra("error_code", 0) ?: 0))
        }
        return true
    }

    fun addTokenExpiredHandler(handler: VKTokenExpiredHandler) = tokenExpiredHandlers.add(handler)

    fun removeTokenExpiredHandler(handler: VKTokenExpiredHandler) = tokenExpiredHandlers.remove(handler)

    fun logout() = config?.let { VKAccessToken.remove(it.storage) }

    fun isLoggedIn() = config?.let { VKAccessToken.restore(it.storage) } != null

    fun getApiVersion() = config?.version ?: API_VERSION

    /**
     * Answers locally by echoing the method, parameters and version, while VK's SDK sends the
     * request to VK's API. The callback also runs on this new thread, whereas VK's SDK delivers
     * callbacks on the main thread.
     */
    fun <T> execute(request: VKRequest<T>, callback: VKApiCallback<T>) = Thread {
        if (!isLoggedIn()) {
            // What VK answers a call without a valid token: error 5, authorization failed.
            ArrayList(tokenExpiredHandlers).forEach { it.onTokenExpired() }
            callback.fail(IllegalStateException("VK error 5: user authorization failed"))
        } else {
            val response = JSONObject().put("method", request.method)
                .put("params", JSONObject(request.params)).put("v", getApiVersion())
            callback.success(request.parse(JSONObject().put("response", response)))
        }
    }.start()
}

const val API_VERSION = "5.131"

class VKApiConfig(
    context: Context,
    val appId: Int,
    validationHandler: VKDefaultValidationHandler,
    val storage: VKPreferencesKeyValueStorage,
    val version: String = API_VERSION
)

interface VKApiCallback<T> {
    fun success(result: T)

    fun fail(error: Exception)
}

// VK's captcha and validation screens are not rebuilt: the handler only keeps its context.
class VKDefaultValidationHandler(context: Context)

class VKPreferencesKeyValueStorage(context: Context) {
    private val preferences = context.getSharedPreferences("com.vk.api.sdk", Context.MODE_PRIVATE)

    fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun get(key: String): String? = preferences.getString(key, null)

    fun remove(key: String) = preferences.edit().remove(key).apply()
}

interface VKTokenExpiredHandler {
    fun onTokenExpired()
}
