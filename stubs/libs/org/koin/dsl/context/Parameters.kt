// Stand-in for Koin 0.9's org.koin.dsl.context parameters (no registry serves Koin 0.9).
package org.koin.dsl.context

typealias ParameterProvider = () -> Map<String, Any>

fun emptyParameters(): ParameterProvider = { emptyMap() }
