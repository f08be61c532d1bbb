/*
 * Passes each activity result to VK's SDK first, with the wrapper's shared login listener; only
 * results VK's SDK leaves unclaimed reach FragmentActivity's own handling.
 */
package com.talrovex.vk.sdk;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.vk.sdk.VKSdk;

// The game's activity: hands VK's login answer to VKSDKWrapper.LoginListener.
public class VKGameActivity extends FragmentActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, VKSDKWrapper.LoginListener)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
