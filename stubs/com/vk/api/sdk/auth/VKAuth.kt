// Stand-in for VK's sign-in types (com.vk.api.sdk.auth): a token is kept in the config's storage.
package com.vk.api.sdk.auth

import com.vk.api.sdk.VKPreferencesKeyValueStorage
import com.vk.api.sdk.exceptions.VKAuthException

class VKAccessToken(val userId: String, val accessToken: String) {
    fun save(storage: VKPreferencesKeyValueStorage) {
        storage.put(USER_ID, userId)
        storage.put(ACCESS_TOKEN, accessToken)
    }

    override fun toString() = "VKAccessToken(userId=$userId, accessToken=$accessToken)"

    companion object {
        private const val USER_ID = "user_id"
        private const val ACCESS_TOKEN = "access_token"

        fun restore(storage: VKPreferencesKeyValueStorage): VKAccessToken? {
            val userId = storage.get(USER_ID) ?: return null
            val accessToken = storage.get(ACCESS_TOKEN) ?: return null
            return VKAccessToken(userId, accessToken)
        }

        fun remove(storage: VKPreferencesKeyValueStorage) {
            storage.remove(USER_ID)
            storage.remove(ACCESS_TOKEN)
        }
    }
}

interface VKAuthCallback {
    fun onLogin(token: VKAccessToken)

    fun onLoginFailed(authException: VKAuthException)
}

/**
 * This stub lists only seven scopes, while VK's own VKScope enum has more, such as MESSAGES and
 * DOCS.
 */
enum class VKScope {
    FRIENDS, PHOTOS, VIDEO, WALL, OFFLINE, GROUPS, EMAIL
}
