package com.syvetor.store.woodrjaberjavidi.apiModels

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Answer of sms/login: the number the code was sent to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LoginRes(
    @field:JsonProperty("data") var data: Data = Data()
) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Data(
        @field:JsonProperty("mobile") var mobile: String = ""
    )
}
