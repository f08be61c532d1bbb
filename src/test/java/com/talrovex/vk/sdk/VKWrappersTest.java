package com.talrovex.vk.sdk;

import static com.talrovex.example.UnityExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.auth.VKScope;
import com.vk.sdk.R;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKShareDialog.VKShareDialogListener;

import java.util.*;

import org.json.JSONException;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xd.vk.*;

// Both wrappers, called as the game's C# scripts call them.
@RunWith(RobolectricTestRunner.class)
public class VKWrappersTest {
    /**
     * Base64 text that the share dialog decodes into one image, as the asserted "images 1" below
     * shows.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEklEQVR4nGP4z8CAFWEXHbQSACj/P8Fu7N9hAAAAAElFTkSuQmCC";
    /**
     * A new list for each test instance, so calls do not carry over between tests.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final VKRequestCallback callback = proxy(VKRequestCallback.class, calls);
    private VKGameActivity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(VKGameActivity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // Wrapper state is static and outlives each test, so an init from an earlier test would
        // otherwise carry over.
        VKWrapper.Companion.setInitialized(false); // a new game process
    }

    /**
     * Returns null when no share dialog fragment was added. Otherwise it checks that the dialog is
     * showing and returns the given view's text with the image count, for example "Hello, images
     * 1".
     */
    private String shown(int viewId) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
        if (fragment == null) return null;
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(viewId)).getText() + ", images " + ((ViewGroup) dialog.findViewById(R.id.imagesContainer)).getChildCount();
    }

    @Test
    public void initializeReusesSavedIdAndKeepsStateOnNonNumericId() {
        // With no id saved yet, initializing without an argument throws.
        assertThrows(RuntimeException.class, VKSDKWrapper::initialize);
        VKSDKWrapper.initialize("51234");
        // The non-numeric id throws, but the initialization from "51234" stays in place.
        assertThrows(NumberFormatException.class, () -> VKSDKWrapper.initialize("abc"));
        assertTrue(VKSDKWrapper.isInitialized());
        VKSDKWrapper.initialize();
        assertTrue(VKSDKWrapper.isInitialized());
    }

    @Test
    public void loginHandsVkAnswerToListener() {
        VKSDKWrapper.initialize("51234");
        VKSDKWrapper.login(proxy(IListener.class, calls), "friends", "photos");
        // The scope sent to VK's app is the requested scopes with offline added: friends,photos
        // becomes "friends,photos,offline".
        assertEquals("friends,photos,offline", answerSdkLogin(game, "tok-1", "42").getStringExtra("scope"));
        assertEquals("tok-1", VKSDKWrapper.getAccessToken().accessToken);
        // A second login with no scopes, refused through an empty token, reaches onAccessDenied.
        VKSDKWrapper.login(proxy(IListener.class, calls));
        answerSdkLogin(game, "", "");
        assertEquals(List.of("onReceiveNewToken tok-1 user 42", "onAccessDenied VKError (Canceled)"), calls);
    }

    @Test
    public void checkUserInstallPassesVkAnswer() {
        VKSDKWrapper.initialize("51234");
        // CheckUserInstall reads this stored 1, reports true and sets IsVkUser.
        PreferenceManager.getDefaultSharedPreferences(game).edit().putInt("VK_SDK_CHECK_USER_INSTALL", 1).commit();
        VKSDKWrapper.CheckUserInstall(proxy(IVkCheckUserInstallListener.class, calls));
        assertEquals(List.of("onUserState true"), calls);
        assertTrue(VKSDKWrapper.IsVkUser);
    }

    @Test
    public void requestOutcomesReachListener() throws Exception {
        VKSDKWrapper.initialize("51234");
        VKSDKWrapper.executeRequestWithListener(new VKRequest("users.get"), proxy(IRequestListener.class, calls));
        // The request to api.vk.com fails here with "HTTP failed", so onError arrives by itself.
        awaitCall(calls, 0, "onError");
        VKResponse response = new VKResponse();
        response.responseString = "{}";
        // The success path is driven directly through RequestListener with a made-up response
        // whose text is "{}".
        new RequestListener(proxy(IRequestListener.class, calls)).onComplete(response);
        assertEquals(List.of("onError VKError (HTTP failed; api.vk.com)", "onComplete {}"), calls);
    }

    @Test
    public void shareDialogShowsDecodedImageOnly() {
        // Text that is not valid base64 leaves no dialog shown, so shown returns null.
        VKSDKWrapper.ShowShareDialog("Hello", "not base64!", proxy(VKShareDialogListener.class, calls));
        assertNull(shown(R.id.shareText));
        VKSDKWrapper.ShowShareDialog("Hello", PNG, proxy(VKShareDialogListener.class, calls));
        assertEquals("Hello, images 1", shown(R.id.shareText));
    }

    @Test
    public void shareDialogShowsLinkAndGivenPictures() throws Exception {
        // An empty png and an empty photoId give the link title "Play" and no images.
        VKSDKWrapper.ShowShareDialog("Hello", "", "", "Play", "https://example.com", proxy(VKShareDialogListener.class, calls));
        assertEquals("Play, images 0", shown(R.id.linkTitle));
        // A photoId makes the wrapper ask VK for that photo. The dialog still shows the decoded
        // png, and the failed photo request comes back through onVkShareError.
        VKSDKWrapper.ShowShareDialog("Hello", PNG, "1_456239017", "Play", "https://example.com", proxy(VKShareDialogListener.class, calls));
        assertEquals("Play, images 1", shown(R.id.linkTitle));
        awaitCall(calls, 0, "onVkShareError"); // VK is asked for the photo
        assertEquals(List.of("onVkShareError VKError (HTTP failed; api.vk.com)"), calls);
    }

    /**
     * Logs in with FRIENDS for user 42. An empty token makes the login fail, and the finished
     * VKWrapper activity is returned.
     */
    private VKWrapper initAndLogin(String token) {
        VKWrapper.init(51234, proxy(VKSDKListener.class, calls));
        VKWrapper.login(new VKScope[] {VKScope.FRIENDS});
        return answerApiLogin(game, token, "42");
    }

    @Test
    public void nothingHappensBeforeInit() throws Exception {
        // Before init, login starts no activity, and logout and sendRequest record no callback.
        VKWrapper.login(new VKScope[] {VKScope.FRIENDS});
        VKWrapper.logout();
        VKWrapper.sendRequest("users.get", "", callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(List.of(), calls);
    }

    @Test
    public void loginSavesTokenAndFinishes() {
        // After login the VKWrapper activity finishes. It records two debug lines, then
        // OnLoginCallback with the token.
        assertTrue(initAndLogin("tok-1").isFinishing());
        assertEquals(List.of("DebugCallback Необходимы доп разрешений: 1", "DebugCallback [Java] Запрошено разрешение: FRIENDS",
                "OnLoginCallback VKAccessToken(userId=42, accessToken=tok-1)"), calls);
        assertEquals("tok-1", VKWrapper.getAccessToken().getAccessToken());
        assertTrue(VKWrapper.isLoggedIn());
        assertEquals("5.131", VKWrapper.getAppiVersion());
        // Without a current activity, getAccessToken gives null and records a debug line as the
        // fourth call.
        UnityPlayer.currentActivity = null;
        assertNull(VKWrapper.getAccessToken());
        assertEquals("DebugCallback UnityPlayerActivity == null", calls.get(3));
    }

    @Test
    public void failedLoginReportsItsCode() {
        assertTrue(initAndLogin("").isFinishing());
        // The refused login carries no intent, so the reported error code falls back to 0.
        assertEquals("OnLoginFailedCallback 0", calls.get(2));
        assertFalse(VKWrapper.isLoggedIn());
    }

    @Test
    public void sendRequestSendsEachKeyAsString() throws Exception {
        initAndLogin("tok-1");
        // The number 5 in the params JSON is sent as the string "5", and the echoed answer shows
        // it that way.
        VKWrapper.sendRequest("users.get", "{\"user_ids\":5}", callback);
        awaitCall(calls, 0, "success");
        assertTrue(calls.contains("success {\"response\":{\"method\":\"users.get\",\"params\":{\"user_ids\":\"5\"},\"v\":\"5.131\"}}"));
        // Params that are not JSON throw JSONException back to the caller, and no callback is
        // recorded for them.
        assertThrows(JSONException.class, () -> VKWrapper.sendRequest("users.get", "user_ids=5", callback));
    }

    @Test
    public void afterLogoutRequestFailsAndTokenExpiryFiresOnceAfterSecondInit() throws Exception {
        initAndLogin("tok-1");
        // A second init on top of the first; OnTokenExpiredCallback still arrives only once below.
        VKWrapper.init(51234, proxy(VKSDKListener.class, calls));
        VKWrapper.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VKWrapper.isLoggedIn());
        VKWrapper.sendRequest("users.get", "", callback);
        awaitCall(calls, 0, "fail");
        // skip(1) drops OnLoginCallback from the earlier login, and debug lines are filtered out
        // because their number varies.
        assertEquals(List.of("OnLogoutCallback", "OnTokenExpiredCallback", "fail java.lang.IllegalStateException: VK error 5: user authorization failed"),
                calls.stream().filter(c -> !c.startsWith("DebugCallback")).skip(1).toList());
    }
}
