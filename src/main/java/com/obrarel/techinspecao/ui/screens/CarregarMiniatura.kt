package com.obrarel.techinspecao.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.obrarel.techinspecao.data.local.entity.FotoEntity

// Decodifica a foto reduzida 8 vezes em cada dimensão; null se falhar.
internal fun carregarMiniatura(foto: FotoEntity): ImageBitmap? =
    runCatching {
        // A 4000x3000 photo decodes at 500x375.
        val opcoes =
            BitmapFactory
                .Options()
                .apply { inSampleSize = 8 }
        // decodeFile may return null, and runCatching turns exceptions into null too.
        BitmapFactory
            .decodeFile(foto.arquivo, opcoes)
            ?.asImageBitmap()
    }.getOrNull()
