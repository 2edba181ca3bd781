/*
 * Runs the sign-in screen. Users whom PrefsManager already reports as logged in go straight to
 * Home. Everyone else sees Google, Facebook and skip buttons over a pager of four auto-scrolling
 * animation pages. A Google or Facebook choice signs into Firebase Auth with the provider
 * credential, then socialLogin posts the Firebase uid to the backend login endpoint; a reply with
 * success code 4 hands off to saveUser, whose own success calls socialLogin(true) again. Skipping
 * signs in anonymously instead. The successful paths store the profile in PrefsManager, send the
 * messaging token and subscribe to shared topics, while the overlay, progress dialog and pager
 * auto-scroll are state that the callbacks hide or restore.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.fragments.LottiePagerFragment
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.DigestAnalytics
import com.apps.sancorp.ghananewsdigest.utils.e
import com.apps.sancorp.ghananewsdigest.utils.fLog
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.isConnectedToInternet
import com.apps.sancorp.ghananewsdigest.utils.isSuccessful
import com.apps.sancorp.ghananewsdigest.utils.logEvent
import com.apps.sancorp.ghananewsdigest.utils.setFont
import com.apps.sancorp.ghananewsdigest.utils.setUserProperty
import com.apps.sancorp.ghananewsdigest.utils.subscribeTo
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.v
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.apps.sancorp.ghananewsdigest.views.AutoViewPager
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity

class Login : AppCompatActivity() {
    /**
     * Stays null until setupAnonymousLogin, setupGoogleLogin or setupFacebookLogin assigns the
     * FirebaseAuth instance, so mAuth?. calls made before then do nothing.
     */
    private var mAuth: FirebaseAuth? = null
    /**
     * Firebase user from the latest successful sign-in; socialLogin and saveUser dereference it
     * with !!, so they must only run after a sign-in callback has assigned it.
     */
    private var currentUser: FirebaseUser? = null
    /**
     * Request code given to startActivityForResult in signIn; onActivityResult compares against it
     * to pick out the Google result.
     */
    private val googleSignIn = 993
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Created in setupFacebookLogin; onActivityResult forwards every non-Google result to it, so
     * nothing reaches the Facebook callback before the button has been set up.
     */
    private var mCallbackManager: CallbackManager? = null
    /**
     * Holds the dialog from the latest showProgressDialog call; each call replaces the reference,
     * and the callbacks dismiss whichever one is current.
     */
    private var dialog: ProgressDialog? = null
    private var pic: String = ""
    /**
     * Selects the loginType label, "facebook" or "google", that socialLogin sends to
     * DigestAnalytics; each button click sets it before starting its flow.
     */
    private var isFacebook = true
    private var dbo: DatabaseOperations? = null
    private var prefsManager: PrefsManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        super.onCreate(savedInstanceState)
        prefsManager = PrefsManager(this)

        // The stored logged-in flag bypasses the screen, and finish() keeps Login off the back
        // stack so Back from Home does not return here; the layout is only inflated on the else
        // branch.
        if (prefsManager!!.isLoggedIn()) {
            startActivity<Home>()
            finish()
        } else {
            setContentView(R.layout.activity_login)
            // DatabaseOperations is created only when the screen is shown, and the login callbacks
            // reach it through dbo?..
            dbo = DatabaseOperations(this)
            initListeners()
        }
    }

    private fun initListeners() {
        google_text.setFont("OpenSans-Regular.ttf")
        facebook_text.setFont("OpenSans-Regular.ttf")

        // Google flow: setupGoogleLogin builds the client, then signIn launches its intent under
        // the googleSignIn request code, and onActivityResult continues from there.
        google.setOnClickListener {
            if (isConnectedToInternet(this)) {
                overlay.visible()
                isFacebook = false
                setupGoogleLogin()
                sign_in_button.performClick()
                signIn()
                fLog("google login")
            } else {
                Toast.makeText(this, "Internet access unavailable", Toast.LENGTH_SHORT).show()
            }
        }

        // Facebook flow: the callback is registered on loginButton before performClick triggers
        // it, because the LoginResult comes back through onActivityResult into mCallbackManager
        // and then onSuccess.
        facebook.setOnClickListener {
            if (isConnectedToInternet(this)) {
                overlay.visible()
                isFacebook = true
                setupFacebookLogin()
                loginButton.performClick()
                fLog("facebook login")
            } else {
                Toast.makeText(this, "Internet access unavailable", Toast.LENGTH_SHORT).show()
            }
        }

        // Skip checks no connectivity itself; a failed anonymous sign-in lands in the failure
        // branch of setupAnonymousLogin, which shows the offline toast.
        skip.setOnClickListener {
            overlay.visible()
            setupAnonymousLogin()
        }

        policy.setOnClickListener {
            openInChrome("https://app-portal.example/home/privacy-policy/")
        }

        why_login.setOnClickListener {
            alert("Registering with Ghana News Digest saves your favourite news sources so you don't have to select it every time you login on our platform. This is however optional and you can skip this if you don't want to."){
                positiveButton("OK") {}
            }.show()
        }

        // Four LottiePagerFragment pages advance every 5000 ms. An offscreen limit of 4 keeps all
        // of them loaded, and FadePageTransformer cross-fades them instead of sliding. Auto-scroll
        // is stopped by showProgressDialog and onPause and restarted by onResume and several
        // failure branches.
        autoviewpager.adapter = FeedHomeAdapter(supportFragmentManager)
        autoviewpager.setInterval(5000)
        autoviewpager.setOffscreenPageLimit(4)
        autoviewpager.setPageTransformer(true, FadePageTransformer())
        autoviewpager.startAutoScroll()
    }

    /**
     * Signs into Firebase anonymously. On success it stores the placeholder name and email
     * "Anonymous" with the Firebase uid, marks the user as logged in and anonymous, registers the
     * token, subscribes to three shared topics, logs analytics and opens AddSources. It never
     * calls the backend login or signup endpoints.
     */
    private fun setupAnonymousLogin () {

        mAuth = FirebaseAuth.getInstance()
        showProgressDialog("Getting started...")
        mAuth?.signInAnonymously()
            ?.addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    v("signInAnonymously:success")
                    currentUser = mAuth?.currentUser
                    prefsManager?.apply {
                        setName("Anonymous")
                        setId(currentUser?.uid.wrapCast())
                        setEmail("Anonymous")
                        setLoggedIn(true)
                        setAnonymous(true)
                    }

                    val token = FirebaseInstanceId.getInstance().token.wrapCast()

                    // Placed after the prefsManager block because sendRegistrationToServer reads
                    // the id through PrefsManager(this).getId(), which expects setId to have run;
                    // an empty token sends nothing.
                    sendRegistrationToServer(token)
                    subscribeTo("general")
                    subscribeTo("general_news")
                    subscribeTo("channel_news")

                    // The same three topic names are also recorded through DatabaseOperations,
                    // matching the subscriptions made just above.
                    dbo?.setSubscription(dbo, "general")
                    dbo?.setSubscription(dbo, "general_news")
                    dbo?.setSubscription(dbo, "channel_news")

                    setUserProperty(this, "sign_up_method", "anonymous")

                    val bundle = Bundle()
                    bundle.putString("login", "anonymous")
                    logEvent(this, bundle, "is_anonymous")

                    DigestAnalytics.addUserAnalytics(currentUser?.uid.wrapCast(), "anonymous")

                    fLog("anonymous login success")

                    dialog?.dismiss()
                    overlay?.gone()
                    // New anonymous users always go to AddSources to pick sources, never straight
                    // to Home.
                    startActivity<AddSources>()
                    finish()
                } else {
                    // Failure restores the overlay and restarts the pager that showProgressDialog
                    // stopped, then reports the problem as missing internet access.
                    e("signInAnonymously:failure ${task.exception}")
                    dialog?.dismiss()
                    overlay?.gone()
                    autoviewpager.startAutoScroll()
                    Toast.makeText(this, "Internet access unavailable", Toast.LENGTH_SHORT).show()
                }
                dialog?.dismiss()
            }
    }

    /**
     * The dialog is not cancelable, so Back cannot dismiss it while a request runs. It also pauses
     * the pager, which the failure paths restart.
     */
    private fun showProgressDialog (text: String = "Signing in...") {
        dialog = indeterminateProgressDialog(text)
        dialog?.setCancelable(false)
        dialog?.show()
        autoviewpager.stopAutoScroll()
    }

    /**
     * Requests an ID token for the default_web_client_id string resource, which
     * firebaseAuthWithGoogle needs to build the Firebase credential, and the account email. The
     * client is rebuilt on every Google click.
     */
    private fun setupGoogleLogin () {
        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        mAuth = FirebaseAuth.getInstance()
    }

    private fun setupFacebookLogin () {
         mAuth = FirebaseAuth.getInstance()

        // A fresh CallbackManager is created on each Facebook click; registerCallback below binds
        // it to loginButton.
        mCallbackManager = CallbackManager.Factory.create()

        // Asks Facebook for email and public profile read permissions before the login starts.
        loginButton.setReadPermissions("email", "public_profile")

        loginButton.registerCallback(mCallbackManager, object :
            FacebookCallback<LoginResult> {
            // Exchanges the Facebook access token for a Firebase credential; the progress dialog
            // is shown inside handleFacebookAccessToken, not here.
            override fun onSuccess(loginResult: LoginResult) {
                v("facebook:onSuccess:$loginResult")
                handleFacebookAccessToken(loginResult.accessToken)

            }

            // A user cancel hides the overlay and any dialog, and reports it as a failed
            // authentication.
            override fun onCancel() {
                v("facebook:onCancel")
                overlay.gone()
                dialog?.dismiss()
                Toast.makeText(
                    this@Login,
                    "Authentication failed.Please try again later",
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onError(error: FacebookException) {
                v("$error")
                overlay.gone()
                dialog?.dismiss()
                autoviewpager.startAutoScroll()
                Toast.makeText(
                    this@Login,
                    "Authentication failed.Please try again later",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Continues after a provider sign-in. It clears local tables, then posts the Firebase uid to
     * the backend login endpoint. A successful JSON reply fills PrefsManager, registers the token,
     * subscribes to topics and opens AddSources when isNewUser is true or Home otherwise. Success
     * code 4 hands off to saveUser, and any other unsuccessful reply shows its message field.
     */
    private fun socialLogin (isNewUser: Boolean = false) {

        // since we are at login, delete all rows from db
        dbo?.deleteAllRowsFromTables(dbo)

        overlay.visible()

        if (currentUser != null && currentUser?.photoUrl.toString().isNotEmpty()) {
            pic = currentUser?.photoUrl.toString()
        }

        // Throws if currentUser is null; callers reach this only from a successful sign-in
        // callback that has just assigned it.
        val id = currentUser!!.uid

        "https://app-portal.example/App/Android/login.php"
            .httpPost(listOf("id" to id))
            .responseString { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        e("couldn't complete action")
                        overlay.gone()
                        Toast.makeText(this, "Couldn't login", Toast.LENGTH_SHORT).show()
                        dialog?.dismiss()
                        autoviewpager.startAutoScroll()
                    }
                    is Result.Success -> {
                        try {
                            // Parsing and the profile updates sit inside try, so malformed JSON or
                            // a failure in these steps falls to the catch, which restores the
                            // overlay, dialog and pager.
                            val json = result.value.toJsonObject()
                            if (json?.isSuccessful().wrapCast()) {
                                overlay.gone()
                                prefsManager?.apply {
                                    if (json != null) {
                                        // Name, id and email come from the server reply, not from
                                        // the Firebase profile; only the picture is taken from
                                        // currentUser, and only when its photoUrl is non-null.
                                        setName(json.string("name").wrapCast())
                                        setId(json.string("id").wrapCast())
                                        setEmail(json.string("email").wrapCast())
                                        setLoggedIn(true)
                                    }
                                    if (currentUser!!.photoUrl!=null) {
                                        setPic(currentUser!!.photoUrl.toString())
                                    }
                                }

                                // Runs after setId above, because sendRegistrationToServer reads
                                // the id back from PrefsManager.
                                sendRegistrationToServer(FirebaseInstanceId.getInstance().token.wrapCast())

                                // Besides the shared topics, each social account also subscribes
                                // to a topic named after its Firebase uid.
                                subscribeTo(currentUser?.uid.wrapCast())
                                subscribeTo("general")
                                subscribeTo("general_news")
                                subscribeTo("channel_news")

                                dbo?.setSubscription(dbo, "general")
                                dbo?.setSubscription(dbo, "general_news")
                                dbo?.setSubscription(dbo, "channel_news")

                                val loginType = if (isFacebook) "facebook" else "google"

                                DigestAnalytics.addUserAnalytics(currentUser?.uid.wrapCast(), loginType)

                                dialog?.dismiss()

                                // isNewUser is true only when saveUser has just completed a
                                // signup, so first-time social users pick sources before reaching
                                // Home.
                                if (isNewUser) {
                                    startActivity<AddSources>()
                                } else {
                                    startActivity<Home>()
                                }

                                finish()

                            } else {
                                // Success code 4 from login routes to saveUser; any other code
                                // shows the server's message and restores the screen.
                                if (json?.int("success") == 4) {
                                    saveUser()
                                } else {
                                    Toast.makeText(this, json?.string("message").wrapCast(), Toast.LENGTH_SHORT).show()
                                    overlay.gone()
                                    dialog?.dismiss()
                                    autoviewpager.startAutoScroll()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            overlay.gone()
                            dialog?.dismiss()
                            Toast.makeText(
                                this,
                                "Authentication failed.Please try again later",
                                Toast.LENGTH_SHORT
                            ).show()
                            autoviewpager.startAutoScroll()
                        }
                    }
                }
            }
    }

    /**
     * Posts the Firebase profile to the signup endpoint: email, uid, photo URL and display name,
     * with a missing email, photo or name sent as an empty string. A successful reply calls
     * socialLogin(true), which repeats the login request. Success code 3 shows an "Email already
     * exists" toast, and other codes show a generic failure toast.
     */
    private fun saveUser() {
        val email = currentUser!!.email.orEmpty()
        val id = currentUser!!.uid
        // This local pic shadows the field of the same name; the field is left unchanged here.
        val pic = currentUser!!.photoUrl?.toString().orEmpty()
        val name = currentUser!!.displayName.orEmpty()

        "https://app-portal.example/App/Android/signup.php"
            .httpPost(
                listOf(
                    "email" to email,
                    "id" to id,
                    "pic" to pic,
                    "name" to name
                )
            )
            .responseString { _, _, result ->
                when (result) {
                    is Result.Failure -> {
                        e("couldn't complete action")
                        overlay.gone()
                        dialog?.dismiss()
                        autoviewpager.startAutoScroll()
                        Toast.makeText(this, "Couldn't login", Toast.LENGTH_SHORT).show()
                    }
                    is Result.Success -> {
                        v("Success")
                        try {
                            val json = result.value.toJsonObject()

                            if (json?.isSuccessful().wrapCast()) {
                                // Goes back into socialLogin, which clears the local tables again
                                // and re-posts the uid to login, this time routing to AddSources
                                // on success.
                                socialLogin(true)
                            } else {
                                val success = json?.int("success")
                                if (success == 3) {
                                    Toast.makeText(this, "Email already exists", Toast.LENGTH_SHORT)
                                        .show()
                                } else {
                                    Toast.makeText(
                                        this,
                                        "Authentication failed.Please try again later",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                dialog?.dismiss()
                                autoviewpager.startAutoScroll()
                            }
                            overlay.gone()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            overlay.gone()
                            dialog?.dismiss()
                            Toast.makeText(
                                this,
                                "Authentication failed.Please try again later",
                                Toast.LENGTH_SHORT
                            ).show()

                        }
                    }
                }
            }
    }

    /**
     * mAuth is only assigned once a login flow starts, so on a first start this leaves currentUser
     * null; it is refreshed from Firebase only after mAuth exists.
     */
    public override fun onStart() {
        super.onStart()
        currentUser = mAuth?.currentUser
    }

    /**
     * Google results are matched by request code. Every other result, including Facebook's, is
     * passed to mCallbackManager, which stays null until the Facebook button has been set up.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == googleSignIn) {
            showProgressDialog()
            // getResult throws ApiException when Google sign-in fails or is cancelled, and the
            // catch hides the overlay and dialog.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account)
            } catch (e: ApiException) {
                // Google Sign In failed
                overlay.gone()
                dialog?.dismiss()
                Toast.makeText(
                    this,
                    "Authentication failed.Please try again later",
                    Toast.LENGTH_SHORT
                ).show()
            }

        } else {
            // Pass the activity result back to the Facebook SDK
            mCallbackManager?.onActivityResult(requestCode, resultCode, data)

        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount?) {
        // Uses only the ID token requested in setupGoogleLogin; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(acct?.idToken, null)
        mAuth?.signInWithCredential(credential)
            ?.addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    currentUser = mAuth?.currentUser
                    // currentUser is assigned first because socialLogin dereferences it with !!.
                    socialLogin()
                    fLog("google login success")
                    setUserProperty(this, "sign_up_method", "google")
                } else {
                    // If sign in fails, display a message to the user.
                    Toast.makeText(this, "Authentication failed.", Toast.LENGTH_SHORT).show()
                    overlay.gone()
                    dialog?.dismiss()
                    fLog("google login failed")
                    // An existing-account conflict is recognised by comparing the exception's
                    // whole toString() text with the account_exists_exception string resource.
                    if (task.exception.toString() == getString(R.string.account_exists_exception)) {
                        Toast.makeText(
                            this,
                            "Your email already exists. Try signing in with Facebook instead.",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            this,
                            "Authentication failed.Please try again later",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    /**
     * Needs mGoogleSignInClient from setupGoogleLogin; the result returns through onActivityResult
     * under the googleSignIn request code.
     */
    private fun signIn() {
        val signInIntent = mGoogleSignInClient?.signInIntent
        startActivityForResult(signInIntent, googleSignIn)
    }

    /**
     * Opens the URL in a Custom Tab tinted with colorPrimary, but only while a connection is
     * reported; otherwise it shows a toast.
     */
    private fun openInChrome(url: String) {
        if (isConnectedToInternet(this)) {
            CustomTabsIntent.Builder().apply {
                setToolbarColor(ContextCompat.getColor(this@Login, R.color.colorPrimary))
                build().launchUrl(this@Login, Uri.parse(url))
            }
        } else {
            Toast.makeText(this@Login, "Internet Connection Unavailable", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the progress dialog, then signs into Firebase with the Facebook token. Success follows
     * the same route as Google into socialLogin, and failure hides the overlay and dialog.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        showProgressDialog()

        val credential = FacebookAuthProvider.getCredential(token.token)
        mAuth?.signInWithCredential(credential)
            ?.addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    currentUser = mAuth?.currentUser
                    socialLogin()
                    fLog("facebook login success")
                    setUserProperty(this, "sign_up_method", "facebook")
                } else {
                    overlay.gone()

                    // If sign in fails, display a message to the user.
                    dialog?.dismiss()
                    fLog("facebook login failed")
                    if (task.exception.toString() == getString(R.string.account_exists_exception)) {
                        Toast.makeText(
                            this, "Your email already exists. Try signing in with Google instead.",
                            Toast.LENGTH_LONG
                        ).show()

                        // After an account conflict the Facebook session is logged out; any
                        // exception from the SDK here is printed and otherwise ignored.
                        try {
                            FacebookSdk.sdkInitialize(this)
                            LoginManager.getInstance().logOut()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else {
                        Toast.makeText(
                            this,
                            "Authentication failed.Please try again later",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    /**
     * Posts the token with the id read from PrefsManager, and an empty token sends nothing. The
     * outcome only reaches logging, never the UI or the login flow.
     */
    private fun sendRegistrationToServer(token: String) {
        if (token.isNotEmpty()) {
            "https://app-portal.example/App/Android/update_token.php"
                .httpPost(
                    listOf(
                        "id" to PrefsManager(this).getId(),
                        "token" to token
                    )
                )
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            Log.e("devtestfuel", "error in updating token")
                            fLog("token sending error")
                        }
                        is Result.Success -> {
                            fLog("token update success")
                            val json = result.value.toJsonObject()
                            if (json?.isSuccessful().wrapCast()) {
                                v("token updated")
                            } else {
                                v("token couldn't updat")
                            }
                        }
                    }
                }
        }
    }

    /**
     * Setting translationX to width * -position cancels the pager's own horizontal slide, so pages
     * stay in place and only their alpha changes. Example: at position 0.25 the page is shifted
     * back a quarter width and drawn at alpha 1 - 0.25 = 0.75; at -1 or beyond, or 1 or beyond, it
     * is fully transparent.
     */
    inner class FadePageTransformer : ViewPager.PageTransformer {

        override fun transformPage(view: View, position: Float) {
            view.translationX = view.width * -position

            if (position <= -1.0f || position >= 1.0f) {
                view.alpha = 0.0f
            } else if (position == 0.0f) {
                view.alpha = 1.0f
            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                view.alpha = 1.0f - Math.abs(position)
            }
        }
    }

    /**
     * Supplies four pages, each a LottiePagerFragment built from its index 0 to 3; with the
     * offscreen limit of 4 set in initListeners, all four stay loaded.
     */
    inner class FeedHomeAdapter (fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return LottiePagerFragment.newInstance(position)
        }

        override fun getCount(): Int {
            return 4
        }

    }

    /**
     * Stops auto-scroll while the screen is out of the foreground.
     */
    override fun onPause() {
        super.onPause()
        autoviewpager.stopAutoScroll()
    }

    /**
     * Restarts auto-scroll. Because onActivityResult runs before onResume, this also restarts it
     * on return from Google sign-in after showProgressDialog has stopped it.
     */
    override fun onResume() {
        super.onResume()
        autoviewpager.startAutoScroll()
    }
}
