package com.talrovex.vk.sdk;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

// VK's request listener, handing a request's outcome on to the game's IRequestListener.
public class RequestListener extends VKRequest.VKRequestListener {
    private final IRequestListener listener;

    public RequestListener(IRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(VKResponse response) {
        listener.onComplete(response);
    }

    @Override
    public void onError(VKError error) {
        listener.onError(error);
    }
}
