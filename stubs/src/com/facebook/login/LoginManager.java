// Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt).
package com.facebook.login;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /** Nothing to end: the stand-in keeps no Facebook session; each login asks LoginButton again. */
    public void logOut() {
    }
}
