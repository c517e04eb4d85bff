/*
 * Serializable record holding just a required id string, with no default value.
 */
package br.com.norlelor.indoor

import kotlinx.serialization.Serializable

@Serializable
data class TelaRow(
    val id: String
)
