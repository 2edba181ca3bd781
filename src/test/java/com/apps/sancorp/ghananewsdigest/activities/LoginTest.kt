/*
 * Drives the Login screen under Robolectric through each way in: an existing session, skipping,
 * Google and Facebook sign-in, the offline case and the onboarding pager. After each path it
 * checks which activity Login starts next and what PrefsManager, DatabaseOperations and StandIn
 * hold. start builds a ready Login. next takes the next started activity's class name, and
 * signInWithGoogle adds a device account and hands Login back its own sign-in request as a
 * successful result. Whenever the backend must answer first, the tests wait on waitFor with a
 * label before asserting.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.views.AutoViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandIn
import java.time.Duration

class LoginTest : AppTest() {

    /**
     * setup runs create, start, postCreate, resume and visible, so the returned activity can take
     * clicks at once.
     */
    private fun start() = Robolectric.buildActivity(Login::class.java).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so two calls in a row read two different
     * starts; null when nothing further was started.
     */
    private fun next(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /** Login with the device's Google account under [email], its sign-in answered as Google Sign-In does. */
    private fun signInWithGoogle(email: String): Login {
        // Adds an account of type com.google to the AccountManager shadow before Login is built.
        shadowOf(AccountManager.get(app)).addAccount(Account(email, "com.google"))
        val login = start()
        login.findViewById<View>(R.id.google).performClick()
        // nextStartedActivityForResult pops the request that the Google button started for a
        // result.
        val request = shadowOf(login).nextStartedActivityForResult
        // Draining the plain started queue too keeps later next() calls from returning this
        // sign-in request instead of the screen that follows.
        shadowOf(login).nextStartedActivity // the same sign-in request, as started
        // receiveResult finds the request by its intent, then delivers RESULT_OK with that same
        // intent as the result data.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, request.intent)
        return login
    }

    @Test
    fun signedInUserGoesStraightHome() {
        // The session flag is stored before the activity exists because Login checks it during
        // onCreate.
        PrefsManager(app).setLoggedIn(true)
        // Android ends an activity that finishes in onCreate without resuming it
        val login = Robolectric.buildActivity(Login::class.java).create().get()
        assertEquals(Home::class.java.name, next(login))
        assertTrue(login.isFinishing)
    }

    @Test
    fun skipSignsInAnonymouslyAndOpensAddSources() {
        val login = start()
        // The skip path is awaited because AddSources starts only after the anonymous sign-in;
        // peekNextStartedActivity leaves the intent in place for next to take.
        login.findViewById<View>(R.id.skip).performClick()
        waitFor("AddSources") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(AddSources::class.java.name, next(login))
        val prefs = PrefsManager(app)
        assertTrue(prefs.isLoggedIn() && prefs.isAnonymous())
        val dbo = DatabaseOperations(app)
        // Skipping leaves exactly these three topics subscribed; comparing sets ignores their
        // stored order.
        assertEquals(setOf("general", "general_news", "channel_news"), dbo.getSubscriptions(dbo).toSet())
        // Both requests are checked in one condition, so the test does not depend on which one is
        // sent first.
        waitFor("the token and the new user") {
            StandIn.received("/App/Android/update_token.php").isNotEmpty() && StandIn.received("/App/Analytics/add_user.php").isNotEmpty()
        }
        // The token upload's form field id must equal the id stored in PrefsManager, read from the
        // last update_token body.
        assertEquals(prefs.getId(), StandIn.form(StandIn.received("/App/Android/update_token.php").last())["id"])
    }

    @Test
    fun newGoogleUserSignsUpThenPicksSources() {
        // An address with no account on the backend, so the Google path ends in sign-up and
        // AddSources rather than Home.
        val login = signInWithGoogle("ama.new@example.com")
        waitFor("AddSources") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(AddSources::class.java.name, next(login))
        val prefs = PrefsManager(app)
        assertFalse(prefs.isAnonymous())
        assertEquals("ama.new@example.com", prefs.getEmail())
        // StandIn.user finds an account under the id the app saved, showing that the sign-up
        // reached the backend.
        assertNotNull(StandIn.user(prefs.getId()))
    }

    @Test
    fun signUpWithAnotherAccountsEmailSaysSoAndLetsTheUserTryAgain() {
        // a Google account under user-ama's email, which the backend holds for her own account
        val login = signInWithGoogle("ama.mensah@example.com")
        // The toast text is the only sign of the refused sign-up, so the test waits on it before
        // checking the screen.
        waitFor("the sign-up's answer") { ShadowToast.getTextOfLatestToast() == "Email already exists" }
        // After the refusal the progress dialog and the overlay are gone and no session is stored,
        // so another account can be tried.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.GONE, login.findViewById<View>(R.id.overlay).visibility)
        assertFalse(PrefsManager(app).isLoggedIn())
    }

    @Test
    fun noNetworkGivesTheAppsMessage() {
        // A null active network is how the ConnectivityManager shadow reports that there is no
        // connection.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val login = start()
        login.findViewById<View>(R.id.facebook).performClick()
        // The toast is read right after the click, with no waiting, so the message is raised
        // during the click itself.
        assertEquals("Internet access unavailable", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onboardingPagesTurnEveryFiveSecondsUntilPausedWhyLoginExplainsAndThePolicyOpens() {
        val controller = Robolectric.buildActivity(Login::class.java).setup()
        val pager = controller.get().findViewById<AutoViewPager>(R.id.autoviewpager)
        val looper = shadowOf(Looper.getMainLooper())
        // Each idleFor moves the paused main looper five seconds ahead; four steps from page 0
        // read 1, 2, 3 and 0, so the pager has four pages and wraps around.
        assertEquals(listOf(1, 2, 3, 0), (1..4).map { looper.idleFor(Duration.ofSeconds(5)); pager.currentItem })
        // After pause, ten more seconds would be two turns, yet the page stays at 0, so pausing
        // stops the timer.
        controller.pause()
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(0, pager.currentItem)

        controller.get().findViewById<View>(R.id.why_login).performClick()
        // The explanation is read from the standard message view of the latest dialog.
        val why = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(why.startsWith("Registering with Ghana News Digest saves your favourite news sources"))

        controller.get().findViewById<View>(R.id.policy).performClick()
        // The policy row starts an intent whose data string is the policy page's address.
        assertEquals("https://app-portal.example/home/privacy-policy/", shadowOf(controller.get()).nextStartedActivity.dataString)
    }

    @Test
    fun facebookUserWhoSignedUpBeforeGoesStraightHome() {
        // The same account serves both sign-ins, so the second one meets the user that the first
        // one created.
        shadowOf(AccountManager.get(app)).addAccount(Account("kofi.mensah@example.com", "com.facebook.auth.login"))
        // signIn repeats signInWithGoogle's steps for the Facebook button, and it also waits for
        // the next screen so that callers can use next at once.
        fun signIn(): Login {
            val login = start()
            login.findViewById<View>(R.id.facebook).performClick()
            val request = shadowOf(login).nextStartedActivityForResult
            assertEquals(64206, request.requestCode)
            shadowOf(login).nextStartedActivity // the same login request, as started
            shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, request.intent)
            waitFor("the next screen") { shadowOf(login).peekNextStartedActivity() != null }
            return login
        }
        assertEquals(AddSources::class.java.name, next(signIn())) // first time: signed up
        val prefs = PrefsManager(app)
        val id = prefs.getId()
        prefs.logout()
        // The second sign-in must go to Home and restore the first id, so the backend returned the
        // existing user rather than creating another.
        assertEquals(Home::class.java.name, next(signIn()))
        assertEquals(id, prefs.getId())
        assertTrue(prefs.isLoggedIn() && !prefs.isAnonymous())
        assertEquals("kofi.mensah@example.com", prefs.getEmail())
    }
}
