package com.syvetor.store.woodrjaberjavidi.utils.Saied

import org.json.JSONObject
import retrofit2.adapter.rxjava2.Result

/**
 * The state of a request as a screen shows it: running, answered, or failed with a message.
 */
sealed class Outcome<T> {
    data class Progress<T>(var loading: Boolean) : Outcome<T>()
    data class Success<T>(var data: T) : Outcome<T>()
    data class Failure<T>(val e: String) : Outcome<T>()

    companion object {
        fun <T> loading(isLoading: Boolean): Outcome<T> = Progress(isLoading)

        /**
         * A network error or a non-2xx answer is a Failure with the server's "message", or with
         * the error text when the answer has none.
         */
        fun <T> fromResult(result: Result<T>): Outcome<T> {
            val response = result.response()
            if (result.isError || response == null) {
                return Failure(result.error()?.message ?: "خطای شبکه")
            }
            if (response.isSuccessful) {
                return Success(response.body()!!)
            }
            val message = try {
                JSONObject(response.errorBody()!!.string()).optString("message", response.message())
            } catch (e: Exception) {
                response.message()
            }
            return Failure(message)
        }
    }
}
