/*
 * Runs the game's side of both wrappers against VK's login flow, inside one Robolectric activity,
 * and prints a line for each step and each callback. Listener interfaces are implemented by
 * proxies that record every call as text in the shared calls list. The answerSdkLogin and
 * answerApiLogin helpers act as VK's login screens, and awaitCall waits for answers that arrive on
 * other threads. The run method reads its inputs from system properties. Its steps run in a fixed
 * order: VKSDKWrapper is initialized and logged in before its requests and dialogs, and VKWrapper
 * is initialized and logged in before sendRequest and logout. VKWrappersTest reuses the static
 * helpers.
 */
package com.talrovex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.talrovex.vk.sdk.*;
import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.auth.VKScope;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKShareDialog.VKShareDialogListener;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import xd.vk.*;

// Plays the game's part for both wrappers, and VK's login screens, under Robolectric. Not a test:
// the README's start command gives it -D properties and it prints each callback, one line each.
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Synchronized because request answers can be added from another thread while awaitCall and
     * step read the list.
     */
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Index of the next recorded call that step has not printed yet. It only grows, so each
     * callback is printed once, under the step that was running when it arrived.
     */
    private static int printed;

    // Unity's AndroidJavaProxy: each call on the listener becomes a line "method arguments".
    public static <T> T proxy(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            // Calls such as toString, equals or hashCode go to the calls list instead, so printing
            // or comparing a proxy records nothing.
            if (method.getDeclaringClass() == Object.class) return method.invoke(calls, args);
            StringBuilder line = new StringBuilder(method.getName());
            // args is null for a method with no parameters, so OnLogoutCallback is recorded as its
            // bare name.
            for (Object arg : args == null ? new Object[0] : args) {
                // A token prints as "tok-1 user 42", a response as its raw JSON text, and any
                // other argument through its toString, for example a VKError.
                line.append(' ').append(arg instanceof VKAccessToken ? ((VKAccessToken) arg).accessToken + " user " + ((VKAccessToken) arg).userId
                        : arg instanceof VKResponse ? ((VKResponse) arg).responseString : arg);
            }
            calls.add(line.toString());
            // Every listener method gets null back, so only methods that return void or an object
            // type can be proxied; a primitive return would throw on unboxing.
            return null;
        }));
    }

    // VK's app answers the login that VKSDKWrapper started, through VK's VKServiceActivity: with the
    // token and user id, or a refusal when the token is empty. Returns the intent that asked VK's app.
    public static Intent answerSdkLogin(Activity game, String token, String userId) {
        // Registers an activity in VK's app package that answers the SDK_AUTH action, so the
        // package manager can resolve the service's request to VK's app and it is started for a
        // result.
        ComponentName vkApp = new ComponentName("com.vkontakte.android", "Auth");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(vkApp);
        IntentFilter filter = new IntentFilter("com.vkontakte.android.action.SDK_AUTH");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(vkApp, filter);
        // The game's login start went to VKServiceActivity; building that activity from the same
        // intent lets its setup send the request on to VK's app.
        Intent toService = shadowOf(game).getNextStartedActivityForResult().intent;
        VKServiceActivity service = Robolectric.buildActivity(VKServiceActivity.class, toService).setup().get();
        Intent toVk = shadowOf(service).getNextStartedActivityForResult().intent;
        // With an empty token the result is RESULT_CANCELED, which the login test sees as
        // onAccessDenied with a Canceled VKError.
        shadowOf(service).receiveResult(toVk, token.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("access_token", token).putExtra("user_id", userId).putExtra("expires_in", "0"));
        // Forwards the service's result to the game, whose onActivityResult hands it to VK's SDK
        // along with the login listener.
        shadowOf(game).receiveResult(toService, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
        return toVk;
    }

    // VK's login screen answers the VKWrapper activity that VKWrapper.login started: with the token
    // and user id, or no intent when the token is empty. Returns that activity, finished.
    public static VKWrapper answerApiLogin(Activity game, String token, String userId) {
        // VKWrapper.login started the VKWrapper activity without asking for a result. Setting that
        // activity up makes it start VK's login screen for a result, which is read on the next
        // line.
        VKWrapper wrapper = Robolectric.buildActivity(VKWrapper.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Intent toVk = shadowOf(wrapper).getNextStartedActivityForResult().intent;
        // An empty token answers RESULT_CANCELED with no intent, which the login-failure test sees
        // as error code 0.
        shadowOf(wrapper).receiveResult(toVk, token.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, token.isEmpty()
                ? null : new Intent().putExtra("access_token", token).putExtra("user_id", userId));
        // Runs the callbacks that the login posted to the main looper, so they are recorded before
        // the method returns.
        shadowOf(Looper.getMainLooper()).idle();
        return wrapper;
    }

    // Runs the main looper until a call from index on starts with one of the names, 30 s at most.
    public static void awaitCall(List<String> calls, int from, String... names) throws InterruptedException {
        // Polls every 20 ms. After 30 s it returns without throwing, so a callback that never
        // arrives only shows up as a missing line.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // A stream over a synchronized list must hold the list's lock, because another thread
            // may add to it at the same time.
            synchronized (calls) {
                // skip(from) ignores calls recorded before this step, so an older onError cannot
                // end the wait early.
                if (calls.stream().skip(from).anyMatch(c -> Arrays.stream(names).anyMatch(c::startsWith))) return;
            }
        }
    }

    private static String in(String name) {
        // An unset property reads as the empty string. Later steps read that as no scopes, or as a
        // refused login when the token is empty.
        return System.getProperty(name, "");
    }

    private static void step(String what, Callable<Object> call) {
        // An exception is printed instead of thrown, so the following steps still run.
        try {
            Object result = call.call();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(what + (result == null ? "" : " -> " + result));
        } catch (Exception e) {
            System.out.println(what + " threw " + e);
        }
        // Prints every callback recorded since the last step, including ones added from other
        // threads.
        for (; printed < calls.size(); printed++) System.out.println("  callback: " + calls.get(printed));
    }

    private static String dialog(VKGameActivity game) {
        shadowOf(Looper.getMainLooper()).idle();
        // Looks the share dialog up by its fragment tag. When the wrapper showed none, for example
        // after undecodable base64, the result is "no dialog".
        DialogFragment shown = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
        return shown == null ? "no dialog" : "dialog shows: " + shown.getDialog().isShowing();
    }

    @Test
    public void run() {
        // Sends Robolectric's log output to standard output, so SDK log lines appear among the
        // step lines.
        ShadowLog.stream = System.out;
        VKGameActivity game = Robolectric.buildActivity(VKGameActivity.class).setup().get();
        // Set before any wrapper call, because both wrappers read the game's activity from here.
        UnityPlayer.currentActivity = game;
        // "friends,photos" gives two scopes; an unset property gives none instead of one empty
        // scope.
        String[] scopes = in("scopes").isEmpty() ? new String[0] : in("scopes").split(",");
        String appId = in("appId"), method = in("method"), params = in("params"), text = in("text"), png = in("png");

        System.out.println("== VKSDKWrapper");
        step("initialize(appId), initialize()", () -> {
            VKSDKWrapper.initialize(appId);
            // The call without an argument reuses the id saved by the first call.
            VKSDKWrapper.initialize();
            return VKSDKWrapper.isInitialized();
        });
        step("login, getAccessToken()", () -> {
            VKSDKWrapper.login(proxy(IListener.class, calls), scopes);
            answerSdkLogin(game, in("token"), in("userId"));
            return VKSDKWrapper.getAccessToken() == null ? null : VKSDKWrapper.getAccessToken().accessToken;
        });
        // CheckUserInstall answers from this preference: 1 reports a VK user and 0 does not.
        PreferenceManager.getDefaultSharedPreferences(game).edit().putInt("VK_SDK_CHECK_USER_INSTALL", in("vkUser").equals("true") ? 1 : 0).commit();
        step("CheckUserInstall", () -> { VKSDKWrapper.CheckUserInstall(proxy(IVkCheckUserInstallListener.class, calls)); return null; });
        step("executeRequestWithListener", () -> {
            VKSDKWrapper.executeRequestWithListener(new VKRequest(method), proxy(IRequestListener.class, calls));
            // Waits from printed, so only this step's outcome counts.
            awaitCall(calls, printed, "onComplete", "onError");
            return null;
        });
        step("ShowShareDialog(text, png)", () -> {
            VKSDKWrapper.ShowShareDialog(text, png, proxy(VKShareDialogListener.class, calls));
            return dialog(game);
        });
        step("ShowShareDialog(text, png, photoId, linkText, link)", () -> {
            VKSDKWrapper.ShowShareDialog(text, png, in("photoId"), in("linkText"), in("link"), proxy(VKShareDialogListener.class, calls));
            return dialog(game);
        });

        System.out.println("== VKWrapper");
        // Kept as one callable so the same request can run both before and after logout.
        Callable<Object> sendRequest = () -> {
            VKWrapper.sendRequest(method, params, proxy(VKRequestCallback.class, calls));
            awaitCall(calls, printed, "success", "fail");
            return null;
        };
        step("init, login, getAccessToken()", () -> {
            // A non-numeric appId throws NumberFormatException here, and step prints it.
            VKWrapper.init(Integer.parseInt(appId), proxy(VKSDKListener.class, calls));
            // Scope names are upper-cased into VKScope constants ("friends" becomes FRIENDS); an
            // unknown name throws IllegalArgumentException.
            VKWrapper.login(Arrays.stream(scopes).map(s -> VKScope.valueOf(s.toUpperCase())).toArray(VKScope[]::new));
            answerApiLogin(game, in("token"), in("userId"));
            return VKWrapper.getAccessToken();
        });
        step("isLoggedIn(), getAppiVersion()", () -> VKWrapper.isLoggedIn() + ", " + VKWrapper.getAppiVersion());
        step("sendRequest", sendRequest);
        step("logout(), isLoggedIn()", () -> { VKWrapper.logout(); return VKWrapper.isLoggedIn(); });
        step("sendRequest after logout", sendRequest);
    }
}
