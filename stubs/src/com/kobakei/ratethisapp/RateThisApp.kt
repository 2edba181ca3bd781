// Stand-in for RateThisApp (not served): counts launches from the install date and, once both are due,
// asks for a rating in the store (rate now / later / never), remembered in SharedPreferences.
package com.kobakei.ratethisapp

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object RateThisApp {
    private const val PREFS = "RateThisApp"
    private const val KEY_INSTALL_DATE = "install_date"
    private const val KEY_LAUNCH_TIMES = "launch_times"
    private const val KEY_OPT_OUT = "opt_out"
    private const val LAUNCH_TIMES = 10
    private const val INSTALL_DAYS = 7

    fun onCreate(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        if (!prefs.contains(KEY_INSTALL_DATE)) editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply()
    }

    fun showRateDialogIfNeeded(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val days = (System.currentTimeMillis() - prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis())) / 86_400_000L
        if (prefs.getBoolean(KEY_OPT_OUT, false) || prefs.getInt(KEY_LAUNCH_TIMES, 0) < LAUNCH_TIMES || days < INSTALL_DAYS) {
            return false
        }
        // The title, message and button texts are fixed English strings here, while the library
        // takes them from its string resources, which apps can override or translate.
        AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate now") { _, _ ->
                    prefs.edit().putBoolean(KEY_OPT_OUT, true).apply()
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
                    } catch (e: ActivityNotFoundException) {
                        context.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")))
                    }
                }
                // asks again after another round of launches and days
                .setNeutralButton("Later") { _, _ ->
                    prefs.edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis()).putInt(KEY_LAUNCH_TIMES, 0).apply()
                }
                .setNegativeButton("No, thanks") { _, _ -> prefs.edit().putBoolean(KEY_OPT_OUT, true).apply() }
                .show()
        return true
    }
}
