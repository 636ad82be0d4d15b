package com.syvetor.store.woodrjaberjavidi.apiModels

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Answer of products/{id}/variations. Every parameter has a default, so Jackson builds these
 * through the no-arg constructor and fills the annotated fields through their setters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class VariationsResponse(
    @field:JsonProperty("data") var data: Data = Data()
) {

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Data(
        @field:JsonProperty("variations") var variations: List<Variation>? = null,
        @field:JsonProperty("attributes") var attributes: List<Attribute>? = null
    ) {

        /**
         * [attributes] maps an attribute slug to this variation's option; "" means any option.
         * An empty [maxQty] means no stock limit.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        data class Variation(
            @field:JsonProperty("variation_id") var variationId: Int = 0,
            @field:JsonProperty("price") var price: Double = 0.0,
            @field:JsonProperty("max_qty") var maxQty: String = "",
            @field:JsonProperty("attributes") var attributes: Map<String, String> = emptyMap()
        )

        @JsonIgnoreProperties(ignoreUnknown = true)
        data class Attribute(
            @field:JsonProperty("slug") var slug: String = "",
            @field:JsonProperty("name") var name: String = "",
            @field:JsonProperty("options") var options: List<Option> = emptyList()
        )

        @JsonIgnoreProperties(ignoreUnknown = true)
        data class Option(
            @field:JsonProperty("slug") var slug: String = "",
            @field:JsonProperty("name") var name: String = ""
        )
    }
}
