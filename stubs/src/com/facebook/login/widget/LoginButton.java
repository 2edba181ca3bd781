// Stand-in for the Facebook SDK's login button (a sign-in service, not rebuilt): a click starts the login
// "dialog" as an Activity for a result; the Intent carries the device's first Facebook account (AccountManager,
// type "com.facebook.auth.login") as an unsigned JWT-form token naming the account. Answering with RESULT_OK
// and that Intent delivers a LoginResult through the CallbackManager; RESULT_CANCELED calls onCancel.
package com.facebook.login.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class LoginButton extends Button {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;

    private String[] permissions = new String[0];

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> logIn());
    }

    /**
     * The permissions only ride on the login Intent as an extra; nothing asks for or grants them,
     * unlike the SDK's login.
     */
    public void setReadPermissions(String... permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, callback);
    }

    private void logIn() {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Intent intent = new Intent(ACTION_LOGIN).putExtra("permissions", permissions);
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.facebook.auth.login");
        if (accounts.length > 0) intent.putExtra(AccessToken.EXTRA_TOKEN, token(accounts[0].name));
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
    }

    private static String token(String account) {
        try {
            String name = account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
            JSONObject claims = new JSONObject().put("iss", "facebook.com")
                    .put("sub", UUID.nameUUIDFromBytes(account.getBytes()).toString()).put("name", name);
            if (account.contains("@")) claims.put("email", account);
            return encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
