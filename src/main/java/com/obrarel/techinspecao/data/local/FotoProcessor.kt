package com.obrarel.techinspecao.data.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Prepares a photo: decodes the source image, rotates it by its EXIF orientation,
 * downscales it to a maximum edge and re-encodes it as JPEG.
 *
 * When the source cannot be opened or decoded, the call ends in error.
 */
object FotoProcessor {

    private const val LADO_MAXIMO = 1_600
    private const val QUALIDADE = 85

    /**
     * Decodes, rotates and downscales the photo at [origem], writing the result into the
     * app's files directory.
     */
    fun preparar(context: Context, origem: Uri, itemKey: String): FotoPreparada {
        val resolver = context.contentResolver

        // 1) reads only the dimensions, to calculate the decoding sample
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val entrada = resolver.openInputStream(origem) ?: error("Não foi possível abrir a foto.")
        entrada.use { BitmapFactory.decodeStream(it, null, options) }
        // A bounds-only decode returns no bitmap, so failure is detected by outWidth or outHeight
        // not being positive.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            error("O arquivo escolhido não é uma imagem.")
        }

        // 2) decodes shrunk by powers of two (cheap on memory)
        var escala = 1
        // Doubles the sample while the halved longest edge still reaches LADO_MAXIMO, so the
        // decoded image never ends up smaller than the limit. A 6000 px edge gives 3000 at sample
        // 2 but only 1500 at sample 4, so escala stays 2 and the Matrix step shrinks 3000 to 1600.
        while (maxOf(options.outWidth, options.outHeight) / (escala * 2) >= LADO_MAXIMO) {
            escala *= 2
        }
        // The stream is opened again because the first one was consumed and closed by the bounds
        // pass.
        val decodificada = resolver.openInputStream(origem)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = escala })
        } ?: error("Não foi possível ler a foto.")

        // 3) applies the rotation indicated by the EXIF orientation
        val rotacao = resolver.openInputStream(origem)?.use { ins ->
            when (ExifInterface(ins).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f

        // 4) final scale: downscales and rotates in the same Matrix, if there is anything to do
        val fator = minOf(1f, LADO_MAXIMO.toFloat() / maxOf(decodificada.width, decodificada.height))
        val nova = if (fator < 1f || rotacao != 0f) {
            val matriz = Matrix().apply {
                if (fator < 1f) postScale(fator, fator)
                if (rotacao != 0f) postRotate(rotacao)
            }
            // Filtering is on so the downscale is smoothed rather than nearest-pixel.
            Bitmap.createBitmap(
                decodificada, 0, 0, decodificada.width, decodificada.height, matriz, true,
            )
        } else {
            decodificada
        }

        // 5) re-encodes to a new JPEG file in the app folder
        val pasta = File(context.filesDir, "fotos").apply { mkdirs() }
        // A random UUID file name keeps repeated calls from overwriting each other; nome is only
        // the display name.
        val arquivo = File(pasta, "${UUID.randomUUID()}.jpg")
        FileOutputStream(arquivo).use { nova.compress(Bitmap.CompressFormat.JPEG, QUALIDADE, it) }
        // When no scaling or rotation was needed, nova is the same bitmap as decodificada, so the
        // identity check prevents recycling it twice.
        if (nova !== decodificada) nova.recycle()
        decodificada.recycle()

        // Locale.ROOT keeps the timestamp in ASCII digits whatever the device locale.
        val carimbo = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        // Any character other than a lowercase letter, digit, underscore or hyphen, uppercase
        // included, becomes a hyphen.
        val nome = "foto-${itemKey.replace(Regex("[^a-z0-9_-]"), "-")}-$carimbo.jpg"
        return FotoPreparada(arquivo, nome, arquivo.length(), sha256(arquivo))
    }

    /** SHA-256 of the file, as lowercase hex. */
    fun sha256(arquivo: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        arquivo.inputStream().use { ins ->
            val buffer = ByteArray(64 * 1024)
            var lidos: Int
            while (ins.read(buffer).also { lidos = it } >= 0) {
                digest.update(buffer, 0, lidos)
            }
        }
        // Each byte becomes two hex digits, negative bytes included, giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
