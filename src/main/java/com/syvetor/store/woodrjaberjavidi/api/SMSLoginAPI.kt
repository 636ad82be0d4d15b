/*
 * Retrofit endpoints of SMS sign-in, called in order: login posts the number so a code is sent,
 * then verify posts number and code and answers the customer.
 */
package com.syvetor.store.woodrjaberjavidi.api

import com.syvetor.store.woodrjaberjavidi.apiModels.LoginReq
import com.syvetor.store.woodrjaberjavidi.apiModels.LoginRes
import com.syvetor.store.woodrjaberjavidi.apiModels.VerifyReq
import com.syvetor.store.woodrjaberjavidi.apiModels.VerifyRes
import io.reactivex.Observable
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.POST

interface SMSLoginAPI {

    @POST("sms/login")
    fun login(@Body loginReq: LoginReq): Observable<Result<LoginRes>>

    @POST("sms/verify")
    fun verify(@Body verifyReq: VerifyReq): Observable<Result<VerifyRes>>
}
