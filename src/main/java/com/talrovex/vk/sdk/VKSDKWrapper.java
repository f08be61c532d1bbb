/*
 * Static bridge that lets Unity code drive the VK SDK. It initializes the SDK with the application
 * context of Unity's current activity, logs in, runs requests, checks the user's state and shows
 * share dialogs. Results go back through listener interfaces supplied by the caller, each wrapped
 * in a VK SDK callback. An initialize method must run before CheckUserInstall, since that call
 * hands the stored applicationContext to the SDK. LoginListener is replaced on each login, and
 * IsVkUser keeps the last reported user state.
 */
package com.talrovex.vk.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.payments.VKPaymentsCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class VKSDKWrapper {

	/**
	 * Written only by the CheckUserInstall callback, so it stays false until a user-state answer
	 * arrives.
	 */
	public static boolean IsVkUser;

    public static VKAccessToken getAccessToken() {
        return VKAccessToken.currentToken();
    }

    /**
     * The answer is stored in IsVkUser before the listener is called, so the flag is already
     * current inside the listener.
     */
    public static void CheckUserInstall(final IVkCheckUserInstallListener listener){
        VKSdk.requestUserState(applicationContext, new VKPaymentsCallback() {
            @Override
            public void onUserState(boolean isVkUser) {
                Log.e("VKSDKWRAPPER", "android lib isVkUser: "+isVkUser);
                IsVkUser=isVkUser;
                listener.onUserState(isVkUser);
            }
        });
    }

    public static void executeRequestWithListener(VKRequest request,final IRequestListener listener){
        // The caller's listener is wrapped in a RequestListener so it can be passed to the SDK's
        // executeWithListener.
        request.executeWithListener(new RequestListener(listener));
    }

    // Decodes a base64-encoded image; returns null if decoding fails.
    private static Bitmap ConvertToImage(String image)
    {
    	Bitmap bitmap = null;
    	try
    	{
    		// Any failure, including a null string or bad base64, is
    		// swallowed. The result stays null, as it also does when the bytes are not an image.
    		InputStream stream = new ByteArrayInputStream(Base64.decode(image.getBytes(), Base64.DEFAULT));
    		bitmap = BitmapFactory.decodeStream(stream);
    	} catch (Exception e)
    	{
    	}
    	return bitmap;
    }
    
    /**
     * Image-only share: if the base64 string does not decode to a bitmap, no dialog opens and only
     * a warning is logged. A decoded image is attached as PNG.
     */
    public static void ShowShareDialog(String text, String b64pngimg, final VKShareDialog.VKShareDialogListener listener) {
				Bitmap myBitmap = ConvertToImage(b64pngimg);
				
				if (myBitmap != null)
				{				
					VKShareDialog dialog = new VKShareDialog()
	                        .setText(text)
	                        .setAttachmentImages(new VKUploadImage[] {
	                                new VKUploadImage(myBitmap, VKImageParameters.pngImage())
	                        })
	                        .setShareDialogListener(listener);
	
					// The cast requires Unity's current activity to be a FragmentActivity, because
					// the dialog is shown through its support fragment manager.
					dialog.show(((FragmentActivity) UnityPlayer.currentActivity).getSupportFragmentManager(), "VK_SHARE_DIALOG");
				}
				else
				{
					Log.w("VK_ACTIVITY", "myBitmap == null");
				}
    }
    
    /**
     * Link share with optional pictures: an empty photoId or an empty base64 string skips that
     * attachment. For example, photoId "" with a valid image gives a dialog with text, link and
     * one PNG.
     */
    public static void ShowShareDialog(String text, String b64pngimg, String photoId, String attachmentText, String attachmentLink,  final VKShareDialog.VKShareDialogListener listener) {
				VKShareDialog dialog = new VKShareDialog()
					.setText(text)
					.setShareDialogListener(listener)
					.setAttachmentLink(attachmentText, attachmentLink);
				
                if(photoId.length() > 0)
                {
    				VKPhotoArray uploadedImages = new VKPhotoArray();
    				VKApiPhoto photo = new VKApiPhoto(photoId);
    				uploadedImages.add(photo);
                	dialog.setUploadedPhotos(uploadedImages);
                }
                
				// Unlike the image-only overload, an image that fails to decode is dropped here
				// and the dialog still opens with its text and link.
				if(b64pngimg.length() > 0)
				{
					Bitmap myBitmap = ConvertToImage(b64pngimg);
					if (myBitmap != null)
						dialog.setAttachmentImages(new VKUploadImage[] {
								new VKUploadImage(myBitmap, VKImageParameters.pngImage())
						});
				}

				dialog.show(((FragmentActivity) UnityPlayer.currentActivity).getSupportFragmentManager(), "VK_SHARE_DIALOG");
    }
    
    /**
     * Overwritten by the constructor and by every login call, so only the most recent caller's
     * listener receives results.
     */
    public static VKCallback<VKAccessToken> LoginListener;
    
    
    private static boolean sIsInitialized = false;
    private static Context applicationContext;
    
    private VKSDKWrapper(final IListener listener){
        LoginListener =  new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                listener.onReceiveNewToken(res);
            }
            @Override
            public void onError(VKError error) {
                listener.onAccessDenied(error);
            }
        };
        applicationContext = UnityPlayer.currentActivity.getApplicationContext();
    }
    
    public static void initialize() {
    	applicationContext = UnityPlayer.currentActivity.getApplicationContext();
        // Uses app id 0 and an empty string. The flag is true only when customInitialize returns
        // non-null.
        sIsInitialized = VKSdk.customInitialize(applicationContext, 0, "") != null;
    }
    
    public static void initialize(String appId) {
    	Log.e("VKSDKWRAPPER", "appId: "+appId+";");
    	applicationContext = UnityPlayer.currentActivity.getApplicationContext();
        // A non-numeric appId such as "abc" makes parseInt throw to the caller. applicationContext
        // is then already set, but sIsInitialized keeps its old value.
        sIsInitialized = VKSdk.customInitialize(applicationContext, Integer.parseInt(appId), "") != null;
    }
    
    public static boolean isInitialized() {
        return sIsInitialized;
    }
    /**
     * LoginListener is replaced before VKSdk.login starts, and scope is passed through unchanged.
     */
    public static void login(final IListener listener, String... scope) {
        LoginListener =  new VKCallback<VKAccessToken>() {
        	@Override
        	public void onResult(VKAccessToken res) {
        		listener.onReceiveNewToken(res);
        	}
        	@Override
        	public void onError(VKError error) {
        		listener.onAccessDenied(error);
        	}
        };
        VKSdk.login(UnityPlayer.currentActivity, scope);
    }
    
    

}
