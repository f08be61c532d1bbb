package com.talrovex.vk.sdk;

// Gets VK's answer to VKSDKWrapper.CheckUserInstall.
public interface IVkCheckUserInstallListener {
    void onUserState(boolean isVkUser);
}
