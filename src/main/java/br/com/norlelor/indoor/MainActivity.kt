/*
 * Pairs this screen with a backend through a six-digit code, then every 20 seconds sends a
 * heartbeat and fetches the screen's ad queue, downloading each creative to local storage before
 * handing the list to the player. onCreate stores the pair code, builds the ExoPlayer and starts
 * mainLoop on a main-thread coroutine scope. Network calls switch to Dispatchers.IO and come back
 * to Main for view and player changes. The loop and the player listener share fila and slotAtual.
 * Each time the player moves to another item, the slot it just left is reported as a showing.
 */
package br.com.norlelor.indoor

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class MainActivity : ComponentActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var statusOverlay: TextView

    /**
     * This one client serves both backend calls and creative downloads; the read timeout limits
     * the gap between reads, not the length of a whole download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Extra fields in server rows are skipped instead of failing the decode of SlotJson or
     * TelaInfoJson.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * With SupervisorJob, a failing child such as a showing report does not cancel the scope or
     * mainLoop; onDestroy cancels everything at once.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Pool offline: última fila conhecida + cache de criativos
    internal var fila: List<SlotJson> = emptyList()
    internal var idx = 0
    /**
     * Null before bootPlayer and after onDestroy, so every use goes through ?.
     */
    internal var player: ExoPlayer? = null
    /**
     * Slot on screen now; it is reported once the player leaves it.
     */
    internal var slotAtual: SlotJson? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Manter tela ligada
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        setContentView(R.layout.activity_main)

        playerView = findViewById(R.id.player_view)
        statusOverlay = findViewById(R.id.status_overlay)

        // Must run before bootPlayer, whose showPareamento displays the stored code; otherwise the
        // first overlay would show an empty code.
        ensurePairCode()
        bootPlayer()

        scope.launch { mainLoop() }
    }

    private fun sp() = getSharedPreferences("gala_indoor_prefs", Context.MODE_PRIVATE)

    /**
     * Generates the code only when none is stored, so it survives restarts; 100000..999999 is
     * inclusive, so it always has six digits.
     */
    private fun ensurePairCode() {
        val existing = sp().getString("pair_code", null)
        if (existing == null) {
            val code = (100000..999999).random().toString()
            sp().edit().putString("pair_code", code).apply()
        }
    }

    private fun telaId(): String? = sp().getString("tela_id", null)

    /**
     * The empty fallback only shows up if ensurePairCode has not run yet.
     */
    private fun pairCode(): String = sp().getString("pair_code", "") ?: ""

    /**
     * Playback starts once 1.5 s is buffered, or 3 s after a stall; loading continues until 60 s
     * is buffered and stops at 120 s, and these times win over byte-size limits.
     */
    private fun bootPlayer() {
        // Buffer grande e tolerante a falha de rede
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs */ 60_000,
                /* maxBufferMs */ 120_000,
                /* bufferForPlaybackMs */ 1_500,
                /* bufferForPlaybackAfterRebufferMs */ 3_000,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val exo = ExoPlayer.Builder(this).setLoadControl(loadControl).build()
        playerView.player = exo
        // Looping the whole playlist makes the last item wrap to the first, which fires
        // onMediaItemTransition again and reports the last slot.
        exo.repeatMode = Player.REPEAT_MODE_ALL
        exo.playWhenReady = true

        exo.addListener(object : Player.Listener {
            // The report is launched on the scope, so the network call leaves this callback at
            // once; when slotAtual is null nothing is reported.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Registra a exibição do slot anterior quando o player muda de item
                slotAtual?.let { tocado ->
                    scope.launch { registrarExibicao(tocado) }
                }
                // The player's item index is used as an index into fila, so the playlist must hold
                // creatives in fila's order; an index out of range leaves slotAtual null.
                slotAtual = fila.getOrNull(exo.currentMediaItemIndex)
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.w("GalaIndoor", "playback error: ${error.message}, pulando")
                // An error leaves the player idle, so it moves on to the next item and prepares again
                // instead of stalling; exceptions from the seek are dropped.
                try { exo.seekToNextMediaItem(); exo.prepare() } catch (_: Exception) {}
            }
        })

        player = exo
        // The overlay stays up until showStatus replaces its text or hidePareamento hides it.
        showPareamento()
    }

    private fun showPareamento() {
        // Wrapped in runOnUiThread so the overlay can be updated from any thread.
        runOnUiThread {
            statusOverlay.visibility = View.VISIBLE
            statusOverlay.text = "GALA INDOOR\n\nCódigo de pareamento\n\n${pairCode()}\n\nAcesse painel.example/app e pareie esta tela."
        }
    }

    internal fun hidePareamento() {
        runOnUiThread { statusOverlay.visibility = View.GONE }
    }

    internal fun showStatus(text: String) {
        runOnUiThread {
            statusOverlay.visibility = View.VISIBLE
            statusOverlay.text = text
        }
    }

    /**
     * A round looks up the pairing while unpaired, then reads telaId again, so a screen paired in
     * this round gets its heartbeat and queue right away. Any failure is logged and the loop waits
     * 20 s. The delay sits outside the try, so a failing round cannot spin.
     */
    private suspend fun mainLoop() {
        while (true) {
            try {
                val tela = telaId()
                if (tela == null) {
                    val novaId = lookupTelaPorCodigo(pairCode())
                    if (novaId != null) {
                        sp().edit().putString("tela_id", novaId).apply()
                        Log.i("GalaIndoor", "tela pareada: $novaId")
                        // Orientation is fetched only here, at the moment the pairing first
                        // succeeds.
                        aplicarOrientacao()
                    } else {
                        showPareamento()
                    }
                }

                if (telaId() != null) {
                    heartbeat()
                    refreshFila()
                }
            } catch (e: Exception) {
                Log.w("GalaIndoor", "loop falhou: ${e.message}")
            }
            delay(20_000)
        }
    }

    /**
     * Every backend call carries the same headers, with SUPABASE_ANON as both apikey and bearer
     * token; creative downloads use a plain builder instead.
     */
    private fun reqBuilder(url: String): Request.Builder =
        Request.Builder()
            .url(url)
            .header("apikey", SUPABASE_ANON)
            .header("Authorization", "Bearer $SUPABASE_ANON")
            .header("Content-Type", "application/json")

    /**
     * A non-2xx reply gives null and the next round asks again; network exceptions reach
     * mainLoop's catch.
     */
    private suspend fun lookupTelaPorCodigo(code: String): String? =
        withContext(Dispatchers.IO) {
            val url = "$SUPABASE_URL/rest/v1/rpc/lookup_tela_por_codigo"
            val body = """{"p_codigo":"$code"}"""
            val req = reqBuilder(url).post(body.toRequestBody(JSON_MEDIA)).build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                // The trimmed body, without the quotes of a JSON string, is the id; an empty body,
                // the literal null or an array means the code is not paired yet.
                r.body?.string()?.trim()?.removeSurrounding("\"")?.takeIf { it.isNotEmpty() && it != "null" && !it.startsWith("[") }
            }
        }

    private suspend fun aplicarOrientacao() {
        val tela = telaId() ?: return
        val info = withContext(Dispatchers.IO) {
            // The eq filter returns a JSON array; firstOrNull takes its first row, and an empty
            // array leaves orientation as it is.
            val url = "$SUPABASE_URL/rest/v1/telas?select=id,orientacao&id=eq.$tela"
            val req = reqBuilder(url).get().build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                val arr = r.body?.string() ?: return@withContext null
                json.decodeFromString(ListSerializer(TelaInfoJson.serializer()), arr).firstOrNull()
            }
        }

        if (info != null) {
            // Any value other than "paisagem" selects portrait.
            val targetOrient = when (info.orientacao) {
                "paisagem" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else       -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // A new requested orientation can recreate the activity, so it is set only when it
            // differs.
            if (requestedOrientation != targetOrient) {
                Log.i("GalaIndoor", "aplicando orientação: ${info.orientacao}")
                requestedOrientation = targetOrient
            }
        }
    }

    /**
     * Failures are caught here so that refreshFila still runs in the same round; the response is
     * closed without being read.
     */
    private suspend fun heartbeat(): Unit = withContext(Dispatchers.IO) {
        val tela = telaId() ?: return@withContext
        val url = "$SUPABASE_URL/rest/v1/rpc/heartbeat_tela"
        val body = """{"p_tela_id":"$tela","p_versao":"0.3.0"}"""
        try {
            reqBuilder(url).post(body.toRequestBody(JSON_MEDIA)).build()
                .let { http.newCall(it).execute().close() }
        } catch (e: Exception) {
            Log.w("GalaIndoor", "heartbeat falhou: ${e.message}")
        }
    }

    private suspend fun refreshFila(): Unit = withContext(Dispatchers.IO) {
        val tela = telaId() ?: return@withContext
        val url = "$SUPABASE_URL/rest/v1/rpc/fila_da_tela"
        val body = """{"p_tela_id":"$tela"}"""
        val req = reqBuilder(url).post(body.toRequestBody(JSON_MEDIA)).build()

        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                Log.w("GalaIndoor", "fila http ${r.code}: ${r.body?.string()}")
                return@use
            }
            val txt = r.body?.string() ?: return@use
            // A body that does not decode counts as an empty queue, so the screen shows the no-ads
            // status and stops the player.
            val nova = runCatching {
                json.decodeFromString(ListSerializer(SlotJson.serializer()), txt)
            }.getOrElse { emptyList() }

            if (nova.isEmpty()) {
                // Sem anúncios configurados
                withContext(Dispatchers.Main) {
                    showStatus("Nenhum anúncio configurado para esta tela.")
                    player?.stop()
                    // Forgotten, so the same queue coming back is played again.
                    fila = emptyList()
                }
                return@use
            }

            // A queue whose slots all play already leaves the current playlist running instead of
            // restarting it every 20 s round.
            if (nova == fila) return@use

            // Pre-fetch: baixa todos os criativos da nova fila antes de trocar
            withContext(Dispatchers.Main) {
                // For example, three slots give "Sincronizando 3 anúncio(s)...".
                showStatus("Sincronizando ${nova.size} anúncio(s)...")
            }

            // Both lists grow together, so file i belongs to slot i, which is the order the
            // listener relies on when it indexes fila.
            val prontos = mutableListOf<File>()
            val slotsProntos = mutableListOf<SlotJson>()
            // Downloads run one after another; a slot whose download fails is left out of the
            // playlist and of fila, so the next round fetches it again.
            for (s in nova) {
                // With three slots where the second download fails, prontos holds two files and
                // slotsProntos holds the first and third slots.
                baixarCriativo(s)?.let { prontos.add(it); slotsProntos.add(s) }
            }

            // applyRefreshedQueue assigns fila on Main, where the player listener reads it, and only
            // when a download worked, so a queue whose downloads all failed is tried again next round.
            withContext(Dispatchers.Main) { applyRefreshedQueue(prontos, slotsProntos) }
        }
    }

    /**
     * Replaces the whole playlist with this one item and marks it as current directly, without
     * waiting for the listener.
     */
    private fun tocar(slot: SlotJson) {
        slotAtual = slot
        player?.setMediaItem(MediaItem.fromUri(slot.url))
        player?.prepare()
        player?.play()
    }

    /**
     * A failed report is only logged; that showing is not sent again.
     */
    private suspend fun registrarExibicao(slot: SlotJson): Unit = withContext(Dispatchers.IO) {
        val tela = telaId() ?: return@withContext
        val url = "$SUPABASE_URL/rest/v1/rpc/registrar_exibicao"
        val body = """{"p_tela_id":"$tela","p_criativo_id":"${slot.criativo_id}","p_duracao_s":${slot.duracao_s}}"""
        try {
            reqBuilder(url).post(body.toRequestBody(JSON_MEDIA)).build()
                .let { http.newCall(it).execute().close() }
        } catch (e: Exception) {
            Log.w("GalaIndoor", "registrar_exibicao falhou: ${e.message}")
        }
    }

    // === OFFLINE POOL ===
    private fun cacheDir(): File =
        File(filesDir, "criativos").apply { if (!exists()) mkdirs() }

    /**
     * Files are named by creative id and extension. A cached file that is not empty is returned
     * without any network call, so a creative is never fetched again once it is stored.
     */
    private suspend fun baixarCriativo(slot: SlotJson): File? = withContext(Dispatchers.IO) {
        val destino = File(cacheDir(), "${slot.criativo_id}.${slot.ext}")
        // The length check makes an empty file left by an earlier failure download again.
        if (destino.exists() && destino.length() > 0) return@withContext destino
        return@withContext try {
            val req = Request.Builder().url(slot.url).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) { Log.w("GalaIndoor", "download ${resp.code}: ${slot.url}"); return@withContext null }
                val body = resp.body ?: return@withContext null
                // Opening the output stream overwrites any earlier contents of destino.
                destino.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
                Log.i("GalaIndoor", "cache baixado: ${destino.name}")
                destino
            }
        } catch (e: Exception) {
            // A download cut off partway leaves no file to be taken for a cached one.
            destino.delete()
            Log.w("GalaIndoor", "download falhou: ${e.message}")
            null
        }
    }

    // Limpa criativos antigos do cache (não estão na fila atual)
    internal fun limparCacheAntigo(idsAtivos: List<String>) {
        // Any exception while listing or deleting is dropped, so cleanup never stops the caller.
        try {
            val dir = cacheDir()
            // listFiles gives null when the directory cannot be read, and then nothing is deleted.
            dir.listFiles()?.forEach { f ->
                val id = f.nameWithoutExtension
                // Matches on the name without extension; "abc.mp4" is kept only if "abc" is in
                // idsAtivos.
                if (id !in idsAtivos) {
                    f.delete()
                    Log.i("GalaIndoor", "removido cache antigo: ${f.name}")
                }
            }
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scope is cancelled before the player is released, so the loop and pending reports
        // stop first; nulling player makes later ?. calls do nothing.
        scope.cancel()
        player?.release()
        player = null
    }
}
