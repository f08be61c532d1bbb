package com.talrovex.vk.sdk;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKResponse;

// The two outcomes of a VK API request, as an interface that Unity's proxies can implement.
public interface IRequestListener {
    void onComplete(VKResponse response);

    void onError(VKError error);
}
