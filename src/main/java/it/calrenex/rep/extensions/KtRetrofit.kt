/*
 * Lets a Retrofit call be enqueued with two lambdas; an anonymous Callback forwards either the
 * response or the failure throwable to the matching lambda.
 */
package it.calrenex.rep.extensions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun <T> Call<T>.enqueue(onResponse: (Response<T>) -> Unit, onFailure: (Throwable) -> Unit) {
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            onResponse(response)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            onFailure(t)
        }
    })
}
