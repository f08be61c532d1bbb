/*
 * Connects VK SDK login, logout and API requests to a Unity player and reports the results through
 * a VKSDKListener. init must run first. It stores the listener, replaces any earlier token-expiry
 * handler, creates a Handler on the calling thread and records the app id. login saves the scopes
 * in shared companion state and starts this activity, whose onCreate configures the SDK and begins
 * VK login with those scopes. onActivityResult posts the outcome through the Handler and closes
 * the activity. sendRequest builds a request from a JSON string of parameters and posts its
 * success or failure the same way.
 */
package xd.vk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.unity3d.player.UnityPlayer
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKApiConfig
import com.vk.api.sdk.VKDefaultValidationHandler
import com.vk.api.sdk.VKPreferencesKeyValueStorage
import com.vk.api.sdk.VKTokenExpiredHandler
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.exceptions.VKAuthException
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONException
import org.json.JSONObject

class VKWrapper : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        System.out.println("AppID: $appID")
        // Configure the SDK with the app id and Unity's preference storage, then start the login flow
        VK.setConfig(VKApiConfig(
            context = this,
            appId = appID,
            validationHandler = VKDefaultValidationHandler(this),
            storage = VKPreferencesKeyValueStorage(UnityPlayer.currentActivity)))
        // Uses the scopes stored by login. They live in the companion, so each login call
        // overwrites them.
        VK.login(this, scopes)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Before init the listener and handler are unset, so the result goes to the base class
        // untouched.
        if (!isInitialized) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // Results are forwarded to Unity on its main thread, then this activity closes
        val callback = object : VKAuthCallback {
            override fun onLogin(token: VKAccessToken) {
                unityMainThreadHandler.post {
                    authCallback.OnLoginCallback(token)
                }
                // finish runs right after posting, so the activity closes without waiting for the
                // listener to run.
                finish()
            }

            override fun onLoginFailed(authException: VKAuthException) {
                unityMainThreadHandler.post {
                    // Only the exception's web view error code reaches the listener.
                    authCallback.OnLoginFailedCallback(authException.webViewError)
                }
                finish()
            }
        }
        // A result VK does not claim falls through to the base class.
        if (!VK.onActivityResult(requestCode, resultCode, data, callback)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        lateinit var authCallback: VKSDKListener
        lateinit var unityMainThreadHandler: Handler
        lateinit var tokenTracker: VKTokenExpiredHandler
        /**
         * Set by init and never cleared. It gates login, logout, sendRequest and the handling in
         * onActivityResult.
         */
        var isInitialized = false
        /**
         * Records that tokenTracker is registered, so a repeated init unregisters it first and at
         * most one handler stays added.
         */
        var tokenExpiredHandlerAdded = false
        /**
         * Written by login and read by onCreate of the activity it starts.
         */
        var scopes: ArrayList<VKScope> = ArrayList()
        /**
         * Stays 0 until init supplies the id, which onCreate passes to the SDK config.
         */
        var appID = 0

        @JvmStatic
        fun init(_appID: Int, listener: VKSDKListener)
        {
            authCallback = listener
            if (tokenExpiredHandlerAdded)
            {
                VK.removeTokenExpiredHandler(tokenTracker)
            }
            // The handler reads authCallback when it fires, so it calls the listener from the
            // latest init. Unlike the other callbacks, it is not posted through
            // unityMainThreadHandler.
            tokenTracker = object : VKTokenExpiredHandler {
                override fun onTokenExpired() {
                    authCallback.OnTokenExpiredCallback()
                }
            }
            VK.addTokenExpiredHandler(tokenTracker)
            tokenExpiredHandlerAdded = true

            // The handler is created only on the first init, so it stays bound to that caller's
            // looper even if init is later called from another thread.
            if (!isInitialized)
            {
                unityMainThreadHandler = Handler()
            }
            isInitialized = true
            appID = _appID
        }

        @JvmStatic
        fun login(scopesArray: Array<VKScope> = arrayOf())
        {
            if (!isInitialized) return
            // Copies into a fresh list, so later changes to the caller's array don't affect the
            // scopes in use. An empty array requests no scopes.
            scopes = ArrayList(scopesArray.size)
            scopes.addAll(scopesArray)
            authCallback.DebugCallback("Необходимы доп разрешений: ${scopesArray.size}")
            for (scope in scopesArray)
            {
                authCallback.DebugCallback("[Java] Запрошено разрешение: $scope")
            }
            // Starting the activity from Unity's current activity runs onCreate, which performs
            // the actual login.
            val intent = Intent(UnityPlayer.currentActivity, VKWrapper::class.java)
            UnityPlayer.currentActivity.startActivity(intent)
        }

        @JvmStatic
        fun getAccessToken() : VKAccessToken?
        {
            if (UnityPlayer.currentActivity == null)
            {
                authCallback.DebugCallback("UnityPlayerActivity == null")
                return null
            }
            // Reads the token from the same preference storage that onCreate gives the SDK config.
            // The result is nullable.
            return VKAccessToken.restore(VKPreferencesKeyValueStorage(UnityPlayer.currentActivity))
        }

        @JvmStatic
        fun logout()
        {
            if (!isInitialized) return;
            VK.logout()
            unityMainThreadHandler.post {
                authCallback.OnLogoutCallback()
            }
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun sendRequest(path: String, params: String, callback: VKRequestCallback)
        {
            if (!isInitialized) return;
            authCallback.DebugCallback("[Java] sendRequst called")
            val request = object : VKRequest<String>(path) {
                // Returns the whole response object as raw JSON text and leaves parsing to the
                // caller.
                override fun parse(r: JSONObject): String {
                    return r.toString()
                }
            }
            // An empty string adds no parameters. Any other string must be a JSON object, or
            // JSONObject throws JSONException out of this method. Values are read with getString,
            // so {"count":5} adds count="5".
            if (params.isNotEmpty())
            {
                authCallback.DebugCallback("[Java] params not emty")
                val json = JSONObject(params)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    authCallback.DebugCallback("[Java]$key: ${json.getString(key)}" );
                    request.addParam(key, json.getString(key))
                }
            }
            authCallback.DebugCallback("[Java] start execute")
            VK.execute(request, object : VKApiCallback<String>
            {
                // Both outcomes are posted through unityMainThreadHandler, so callback runs on the
                // looper of the thread that first called init.
                override fun success(result: String) {
                    authCallback.DebugCallback("[Java] success")
                    unityMainThreadHandler.post{
                        callback.success(result)
                    }
                }

                override fun fail(error: Exception) {
                    authCallback.DebugCallback("[Java] fail")
                    unityMainThreadHandler.post{
                        callback.fail(error)
                    }
                }
            })
        }

        @JvmStatic
        fun isLoggedIn(): Boolean
        {
            // Unlike login, logout and sendRequest, this and getAppiVersion don't check
            // isInitialized.
            return VK.isLoggedIn()
        }

        @JvmStatic
        fun getAppiVersion(): String
        {
            return VK.getApiVersion()
        }
    }

}
