package br.com.norlelor.indoor

import kotlinx.serialization.Serializable

/**
 * One slot of the screen's queue: the creative's id, where to download it, the file extension it is
 * cached under and how long it shows, in seconds.
 */
@Serializable
data class SlotJson(
    val criativo_id: String,
    val url: String,
    val ext: String,
    val duracao_s: Int
)
