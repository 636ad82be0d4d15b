/*
 * Jackson model that carries the verified customer under data.customer.
 */
package com.syvetor.store.woodrjaberjavidi.apiModels

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.syvetor.store.woodrjaberjavidi.model.Customer

/**
 * Answer of sms/verify: the signed-in customer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class VerifyRes(
    @field:JsonProperty("data") var data: Data = Data()
) {

    /**
     * The default is a fresh Customer, so a missing key yields a blank customer, not null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Data(
        @field:JsonProperty("customer") var customer: Customer = Customer()
    )
}
