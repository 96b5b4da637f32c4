/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the APK it points to and
 * hands the APK to the system installer. verificar fetches the manifest over HTTPS and passes it
 * to interpretarManifesto, which yields an AtualizacaoDisponivel or null. baixar streams that APK
 * into the cache and checks it against the manifest's SHA-256, and abrirInstalador then opens the
 * resulting file. adiar and foiAdiada share one SharedPreferences file, so a postponed version
 * stays hidden for a day unless it is required.
 */
package com.obrarel.techinspecao.data.atualizacao

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.json.JSONObject

object AtualizacaoApp {
    /**
     * Caps the APK size at 100 MiB (104,857,600 bytes). The cap is checked against the declared
     * length and again while streaming.
     */
    private const val MAX_APK_BYTES = 100L * 1024L * 1024L
    private const val PREFERENCIAS = "atualizacao_app"
    /**
     * Postponement window of 86,400,000 ms, which is 24 hours.
     */
    private const val INTERVALO_ADIAMENTO_MS = 24L * 60L * 60L * 1000L

    /**
     * One shared client for both calls. callTimeout bounds the whole call, including the body
     * read, at 90 seconds.
     */
    private val cliente = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()

    suspend fun verificar(
        context: Context,
        manifestUrl: String,
        pacoteEsperado: String,
        versaoInstalada: Int,
        ignorarAdiamento: Boolean = false
    ): AtualizacaoDisponivel? = withContext(Dispatchers.IO) {
        // A blank or non-HTTPS manifest URL gives null here, even when ignorarAdiamento is true.
        if (manifestUrl.isBlank()) return@withContext null
        val manifestUri = runCatching { Uri.parse(manifestUrl) }.getOrNull() ?: return@withContext null
        if (
            manifestUri.scheme != "https" ||
            manifestUri.host.isNullOrBlank()
        ) return@withContext null

        // When ignorarAdiamento is true, failures surface as exceptions carrying user-facing
        // messages. Otherwise every failure quietly becomes null, meaning no update.
        try {
            val request = Request.Builder()
                .url(manifestUrl)
                .header("Cache-Control", "no-cache")
                .get()
                .build()
            cliente.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    if (ignorarAdiamento) {
                        throw IOException("Não foi possível verificar a versão (${response.code}).")
                    }
                    return@use null
                }
                // response.request is the final request after any redirects, so a redirect to
                // another host or to plain HTTP is rejected.
                if (
                    response.request.url.scheme != "https" ||
                    response.request.url.host != manifestUri.host
                ) {
                    if (ignorarAdiamento) {
                        throw IOException("O endereço da versão mudou durante a consulta.")
                    }
                    return@use null
                }
                val manifesto = response.body
                    ?.let(::lerManifestoLimitado)
                    ?: run {
                        if (ignorarAdiamento) {
                            throw IOException("O servidor não enviou um manifesto de atualização válido.")
                        }
                        return@use null
                    }
                interpretarManifesto(
                    context = context,
                    texto = manifesto,
                    manifestUrl = manifestUrl,
                    pacoteEsperado = pacoteEsperado,
                    versaoInstalada = versaoInstalada,
                    ignorarAdiamento = ignorarAdiamento
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (ignorarAdiamento) throw e
            null
        }
    }

    internal fun interpretarManifesto(
        context: Context,
        texto: String,
        manifestUrl: String,
        pacoteEsperado: String,
        versaoInstalada: Int,
        ignorarAdiamento: Boolean = false
    ): AtualizacaoDisponivel? { return try {
            // Repeats the HTTPS and host check because this internal method can also be called
            // directly with any URL.
            val manifestUri = Uri.parse(manifestUrl)
            if (
                manifestUri.scheme != "https" ||
                manifestUri.host.isNullOrBlank()
            ) return null
            val json = JSONObject(texto)
            val packageName = json.optString("packageName")
            // A missing versionCode becomes -1, which fails the versionCode check below whenever
            // the installed version is -1 or higher. For example, with 12 installed, a manifest
            // saying 12 gives null and 13 passes.
            val versionCode = json.optInt("versionCode", -1)
            val versionName = json.optString("versionName").takeIf { it.isNotBlank() } ?: return null
            val apkUrl = json.optString("apkUrl").takeIf { it.isNotBlank() } ?: return null
            // Lowercased before the 64-hex-digit check, so uppercase digests are also accepted.
            val sha256 = json.optString("sha256").lowercase(Locale.ROOT)
            val apkUri = Uri.parse(apkUrl)

            // O APK só é aceito no mesmo host do manifesto e no caminho público esperado.
            if (
                packageName != pacoteEsperado ||
                versionCode <= versaoInstalada ||
                apkUri.scheme != "https" ||
                apkUri.host != manifestUri.host ||
                apkUri.path != "/storage/v1/object/public/app-android/Obrarel-Ops-Inspecao.apk" ||
                !sha256.matches(Regex("[a-f0-9]{64}"))
            ) return null

            val obrigatoria = json.optBoolean("required", false)
            // A required update skips the postponement check entirely.
            if (!ignorarAdiamento && !obrigatoria && foiAdiada(context, versionCode)) return null
            AtualizacaoDisponivel(
                versionCode = versionCode,
                versionName = versionName,
                apkUrl = apkUri.toString(),
                sha256 = sha256,
                obrigatoria = obrigatoria,
                notas = json.optString("releaseNotes").trim()
            )
        } catch (_: Exception) {
            null
        } }

    private fun lerManifestoLimitado(body: ResponseBody): String? {
        // contentLength is -1 when the length is unknown, so this check only rejects bodies that
        // declare more than 65,536 bytes. The loop below enforces the real limit.
        if (body.contentLength() > 64 * 1024) return null
        val bytes = ByteArrayOutputStream()
        body.byteStream().use { input ->
            val buffer = ByteArray(4 * 1024)
            var total = 0
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                total += count
                // Sixteen full 4 KiB reads reach exactly 65,536 and are still accepted. A
                // seventeenth read makes the total 69,632 and returns null, and use still closes
                // the stream.
                if (total > 64 * 1024) return null
                bytes.write(buffer, 0, count)
            }
        }
        return bytes.toString(Charsets.UTF_8.name())
    }

    /**
     * Keeps only one postponed version. Postponing another version overwrites both keys.
     */
    fun adiar(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)
            .edit()
            .putInt("versao_adiada", versionCode)
            .putLong("adiada_em", System.currentTimeMillis())
            .apply()
    }

    private fun foiAdiada(context: Context, versionCode: Int): Boolean {
        val preferencias = context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)
        val mesmaVersao = preferencias.getInt("versao_adiada", -1) == versionCode
        val adiadaEm = preferencias.getLong("adiada_em", 0L)
        val agora = System.currentTimeMillis()
        // Postponed at time t, the same version stays hidden until just before t+24h. The adiadaEm
        // <= agora test ends postponement if the clock now reads earlier than the saved time.
        return mesmaVersao && adiadaEm <= agora && agora - adiadaEm < INTERVALO_ADIAMENTO_MS
    }

    suspend fun baixar(
        context: Context,
        atualizacao: AtualizacaoDisponivel
    ): File = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(atualizacao.apkUrl)
            .get()
            .build()
        cliente.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Não foi possível baixar a atualização (${response.code}).")
            }
            val body = response.body ?: throw IllegalStateException("O servidor não enviou o APK.")
            // An unknown length of -1 passes this check, so the streaming counter enforces the
            // cap.
            if (body.contentLength() > MAX_APK_BYTES) {
                throw IllegalStateException("O arquivo de atualização é grande demais.")
            }

            val diretorio = File(context.cacheDir, "atualizacoes").apply { mkdirs() }
            val destino = File(diretorio, "inspecao-${atualizacao.versionCode}.apk")
            // Removes every other cached file, so only the APK for the version now being
            // downloaded remains.
            diretorio.listFiles()?.forEach { arquivo ->
                if (arquivo != destino) arquivo.delete()
            }
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                body.byteStream().use { input ->
                    destino.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var total = 0L
                        while (true) {
                            val lido = input.read(buffer)
                            if (lido < 0) break
                            total += lido
                            if (total > MAX_APK_BYTES) {
                                throw IllegalStateException("O arquivo de atualização é grande demais.")
                            }
                            // The hash is computed over exactly the bytes written, so the check
                            // below covers the saved file.
                            digest.update(buffer, 0, lido)
                            output.write(buffer, 0, lido)
                        }
                    }
                }
                // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                if (!hashCorresponde(hash, atualizacao.sha256)) {
                    throw IllegalStateException("A verificação de segurança do APK falhou. Tente novamente mais tarde.")
                }
            } catch (e: Exception) {
                // Any failure, including an oversized download or a hash mismatch, deletes the
                // partial file before the exception propagates.
                destino.delete()
                throw e
            }
            destino
        }
    }

    /**
     * Compares without regard to case, so uppercase and lowercase hex digests match.
     */
    internal fun hashCorresponde(calculado: String, esperado: String): Boolean =
        calculado.equals(esperado, ignoreCase = true)

    fun abrirInstalador(context: Context, apk: File) {
        // The installer gets a content URI rather than a file path. Read access comes from the
        // grant flag below.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fotos", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        // Without it, startActivity throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
