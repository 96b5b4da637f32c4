package com.obrarel.techinspecao.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.matchParentSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.theme.alerta
import com.obrarel.techinspecao.ui.theme.conforme
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Camera result: sends the captured file when it is not empty, otherwise discards it.
private fun aoResultadoCamera(
    enviar: (Uri, () -> Unit) -> Unit,
    caminhoFoto: MutableState<String?>,
    enviando: MutableState<Boolean>,
    sucesso: Boolean
) {
    // Read the path before clearing it, so a later camera result never finds this file again.
    val arquivo = caminhoFoto.value?.let { File(it) }
    caminhoFoto.value = null
    // The camera can report success yet leave the file empty; only a non-empty file is sent.
    if (sucesso && arquivo != null && arquivo.length() > 0L) {
        enviando.value = true
        enviar(Uri.fromFile(arquivo)) {
            // The temporary file is deleted only in the completion callback, so the upload can
            // still read it.
            arquivo.delete()
            enviando.value = false
        }
    } else {
        // A cancelled or empty capture still leaves the cache file behind, so it is removed here.
        arquivo?.delete()
    }
}

private fun aoEscolherDaGaleria(
    enviar: (Uri, () -> Unit) -> Unit,
    enviando: MutableState<Boolean>,
    uri: Uri?
) {
    // A null uri means nothing was picked; the sending flag stays untouched.
    if (uri != null) {
        enviando.value = true
        enviar(uri) {
            enviando.value = false
        }
    }
}

private fun confirmarExclusao(
    excluir: (FotoEntity) -> Unit,
    foto: FotoEntity,
    fotoSelecionada: MutableState<FotoEntity?>
) {
    // The selection is cleared before deleting, so the confirmation closes even if excluir fails.
    fotoSelecionada.value = null
    excluir(foto)
}

// Creates a temporary file in the cache and opens the camera to write into it.
private fun abrirCamera(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    caminhoFoto: MutableState<String?>
) {
    val pasta = File(context.cacheDir, "camera")
    // The camera needs the folder to exist; mkdirs is harmless when it already does.
    pasta.mkdirs()
    val arquivo = File(pasta, "${UUID.randomUUID()}.jpg")
    // Stored before launching, because aoResultadoCamera gets only a boolean and needs this path.
    caminhoFoto.value = arquivo.absolutePath
    // The authority must match the FileProvider the app declares.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fotos", arquivo)
    launcher.launch(uri)
}

// Thumbnail of a photo with its upload status and, optionally, a delete button.
@Composable
private fun Miniatura(foto: FotoEntity, enviando: Boolean, onExcluir: (FotoEntity) -> Unit) {
    // Keyed on the path, so a different file starts from no image.
    val bitmap = remember(foto.arquivo) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(foto.arquivo) {
        // Decoding runs off the main thread; an unreadable file gives null and shows only the
        // background.
        bitmap.value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(foto.arquivo)?.asImageBitmap() }
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFEEF1F6)),
            contentAlignment = Alignment.TopStart
        ) {
            bitmap.value?.let { img ->
                Image(
                    bitmap = img,
                    contentDescription = foto.nome,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Text(
            text = if (foto.enviada) "Enviada" else "A enviar",
            color = if (foto.enviada) conforme else alerta,
            style = MaterialTheme.typography.labelSmall
        )
        if (enviando) {
            TextButton(onClick = { onExcluir(foto) }, contentPadding = PaddingValues(0.dp)) {
                Text("Excluir", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
