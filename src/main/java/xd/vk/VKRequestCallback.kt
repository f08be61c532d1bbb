package xd.vk

/**
 * Receives the outcome of VKWrapper.sendRequest: the answer's JSON text, or the failure.
 */
interface VKRequestCallback {
    fun success(result: String)

    fun fail(error: Exception)
}
