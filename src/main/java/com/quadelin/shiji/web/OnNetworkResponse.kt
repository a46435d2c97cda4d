/*
 * Receives each request's outcome: success body, failure body, or server error.
 */
package com.quadelin.shiji.web

interface OnNetworkResponse {
    fun OnNetworkSuccess(response:String)
    fun OnNetworkFail(response:String)
    fun OnNetworkServerError()
}
