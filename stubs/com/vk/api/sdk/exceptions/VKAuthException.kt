// Stand-in for VK's sign-in failure (com.vk.api.sdk.exceptions): carries the login answer's error code.
package com.vk.api.sdk.exceptions

class VKAuthException(val webViewError: Int) : Exception("VK login failed, error $webViewError")
