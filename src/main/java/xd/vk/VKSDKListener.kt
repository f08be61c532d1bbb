/*
 * Declares the callbacks a login wrapper uses to report authentication, token, logout and debug
 * events.
 */
package xd.vk

import com.vk.api.sdk.auth.VKAccessToken

interface VKSDKListener {
    fun OnLoginCallback(vkAccessToken: VKAccessToken);

    fun OnLoginFailedCallback(errorCode: Int);

    fun OnLogoutCallback();

    fun OnTokenExpiredCallback();

    fun DebugCallback(value: String);
}
