package com.syvetor.store.woodrjaberjavidi.apiModels

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Body of sms/verify: {"mobile": …, "code": …}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class VerifyReq(
    @field:JsonProperty("mobile") var mobile: String = "",
    @field:JsonProperty("code") var code: String = ""
)
