package br.com.norlelor.indoor

import androidx.media3.common.MediaItem
import java.io.File

internal fun MainActivity.applyRefreshedQueue(locais: List<File>, nova: List<SlotJson>) {
    // Todos falharam → não substitui fila (evita tela preta)
    if (locais.isEmpty()) {
        showStatus("GALA INDOOR\n\nErro ao baixar criativos. Tentando de novo…")
        return
    }

    // Only slots that already play came down again (the others failed): the playlist runs on.
    if (nova == fila) {
        hidePareamento()
        return
    }

    // Troca a fila
    fila  = nova
    idx   = 0
    slotAtual = nova[0]
    hidePareamento()

    // The player reads the local files through file URIs.
    val items = locais.map { f ->
        MediaItem.fromUri(f.toURI().toString())
    }
    player?.apply {
        // Start at the first item from position zero, matching the idx reset above.
        setMediaItems(items, 0, 0L)
        prepare()
        play()
    }

    // Limpa cache de criativos que não estão mais na lista
    limparCacheAntigo(nova.map { it.criativo_id })
}
