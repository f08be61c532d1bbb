package com.talrovex.vk.sdk;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;

// The game's login listener: VKSDKWrapper.login hands VK's answer to it.
public interface IListener {
    void onReceiveNewToken(VKAccessToken token);

    void onAccessDenied(VKError error);
}
