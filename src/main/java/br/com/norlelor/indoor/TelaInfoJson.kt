/*
 * Serializable record where only id is required; orientacao defaults to "retrato", the others to
 * null.
 */
package br.com.norlelor.indoor

import kotlinx.serialization.Serializable

@Serializable
data class TelaInfoJson(
    val id: String,
    val apelido: String? = null,
    val orientacao: String = "retrato",
    val codigo_pareamento: String? = null
)
