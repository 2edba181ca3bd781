/*
 * Handles a finished Fuel HTTP request for one feed. A failure builds a message from the error and
 * schedules GetFeedsFuelFailed on the fragment's UI thread. A success carries the whole Result to
 * GetFeedsFuelSuccess there, which parses the body.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.utils.v
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import org.jetbrains.anko.runOnUiThread

/**
 * Download feed using fuel
 */
class GetFeedsFuel(val parent: Feeds,
                   val url: String,
                   val type: Int): (Request, Response, Result<String, FuelError>) -> Unit {
    /**
     * Fuel passes the request, response and result, but only result decides the path taken.
     */
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {

        // Both Result subtypes are matched, so every completion is routed to exactly one handler.
        when (result) {
            is Result.Failure -> {
                "failed ${result.error}".v()
                parent.context?.runOnUiThread(GetFeedsFuelFailed(this))
            }
            is Result.Success -> {
                parent.context?.runOnUiThread(GetFeedsFuelSuccess(this, result))
            }
        }
    }
}
