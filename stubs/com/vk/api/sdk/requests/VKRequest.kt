// Stand-in for VK's API request (com.vk.api.sdk.requests): a method, its string parameters, and
// the caller's parse of the JSON answer.
package com.vk.api.sdk.requests

import org.json.JSONObject

abstract class VKRequest<T>(val method: String) {
    val params = LinkedHashMap<String, String>()

    fun addParam(name: String, value: String) {
        params[name] = value
    }

    abstract fun parse(r: JSONObject): T
}
