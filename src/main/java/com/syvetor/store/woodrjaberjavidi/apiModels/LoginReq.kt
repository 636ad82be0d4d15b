package com.syvetor.store.woodrjaberjavidi.apiModels

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Body of sms/login: {"mobile": …}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LoginReq(
    @field:JsonProperty("mobile") var mobile: String = ""
)
