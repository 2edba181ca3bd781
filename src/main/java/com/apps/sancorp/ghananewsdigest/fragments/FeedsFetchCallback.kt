/*
 * Receives the Fuel result of a feed fetch and posts the follow-up through the fragment's context
 * with runOnUiThread. A failure logs the error and runs GetFeedsLoadFailed; a success runs
 * FeedsFetchSuccessHandler with the body. The type code is kept so the success path can pass it
 * on.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.utils.v
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import org.jetbrains.anko.runOnUiThread

internal class FeedsFetchCallback(val feeds: Feeds,
                                  private val url: String,
                                  val type: Int)
    : (Request, Response, Result<String, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when (result) {
            is Result.Failure -> {
                v("failed ${result.error}")
                // With no context, neither follow-up runs.
                feeds.context?.runOnUiThread(GetFeedsLoadFailed(this)) //end runOnUiThread
            } //end Result.Failure
            is Result.Success -> {
                feeds.context?.runOnUiThread(FeedsFetchSuccessHandler(this, result)) //end runOnUiThread
            } //end Result.Success
        } //end when
    } //end invoke
} //end FeedsFetchCallback
