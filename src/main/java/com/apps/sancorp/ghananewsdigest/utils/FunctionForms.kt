/*
 * Top-level functions that each forward to the extension function of the same name, taking the
 * receiver as their first argument, so a caller can pass it as an ordinary parameter; from Java
 * they appear as static methods of FunctionFormsKt. Each one returns exactly what its extension
 * returns and adds no checks of its own.
 */
package com.apps.sancorp.ghananewsdigest.utils

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

// The same extensions in the function form that some callers use, with the receiver first
fun isConnectedToInternet(context: Context) = context.isConnectedToInternet()
/**
 * These two go the other way: they make the top-level v(String) and e(String) callable as
 * extensions on the string itself.
 */
fun String.v() = v(this)
fun String.e() = e(this)
/**
 * Kotlin picks one of these three overloads by the argument's static type, so a call with a bare
 * null literal matches all three and does not compile.
 */
fun wrapCast(value: Int?) = value.wrapCast()
fun wrapCast(value: Boolean?) = value.wrapCast()
fun wrapCast(value: String?) = value.wrapCast()
fun toJsonObject(json: String) = json.toJsonObject()
fun wait(context: Activity, seconds: Int, closure: () -> Unit) = context.wait(seconds, closure)
fun wait(context: Fragment, seconds: Int, closure: () -> Unit) = context.wait(seconds, closure)
fun getDatabase(context: Context) = context.getDatabase()
fun setFont(view: TextView, font: String) = view.setFont(font)
fun isImage(url: String) = url.isImage()
fun hasId(ids: List<Int>, id: Int) = ids.hasId(id)
fun startRefreshing(layout: SwipeRefreshLayout) = layout.startRefreshing()
fun stopRefreshing(layout: SwipeRefreshLayout) = layout.stopRefreshing()
fun stringRes(context: Context, resId: Int) = context.stringRes(resId)
fun getBoolPreference(context: Context, key: String) = context.getBoolPreference(key)
fun getStringPreference(context: Context, key: String) = context.getStringPreference(key)
fun logEvent(context: Context, bundle: Bundle, key: String) = context.logEvent(bundle, key)
fun setUserProperty(context: Context, key: String, value: String) = context.setUserProperty(key, value)
fun showTut(activity: Activity, view: View?, content: String, id: String) = activity.showTut(view, content, id)
/**
 * The lambda is passed by name, so it reaches builderFunction wherever that sits among the
 * extension's parameters, and any parameters not passed keep their defaults.
 */
fun showDialog(context: Context, builderFunction: AlertDialog.Builder.() -> Any) = context.showDialog(builderFunction = builderFunction)
fun cleanArticleDescription(description: String) = description.cleanArticleDescription()
fun displayRoundImage(view: ImageView, url: String?) = view.displayRoundImage(url)
