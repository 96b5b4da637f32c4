package com.obrarel.techinspecao.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.theme.apagado

// Row of photo thumbnails, the delete confirmation dialog, and the camera and gallery buttons.
@Composable
private fun Fotos(
    list: List<com.obrarel.techinspecao.data.local.entity.FotoEntity>,
    editavel: Boolean,
    onAdd: (android.net.Uri, () -> Unit) -> Unit,
    onDelete: (com.obrarel.techinspecao.data.local.entity.FotoEntity) -> Unit,
) {
    val context = LocalContext.current
    // The camera contract returns only a success flag, so the target URI is kept here.
    // rememberSaveable keeps it across activity recreation while the camera app is in front.
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Plain remember: after recreation this starts as false again.
    val preparando = remember { mutableStateOf(false) }
    // A non-null value shows the delete dialog below. Clearing it closes the dialog.
    val fotoParaApagar = remember { mutableStateOf<FotoEntity?>(null) }

    // TakePicture reports only success, so the photo is located through cameraUri.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { sucesso -> onCameraResult(onAdd, cameraUri, preparando, sucesso) }
    // PickVisualMedia delivers a null URI when the user cancels the picker.
    val pickMediaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> onGalleryResult(onAdd, preparando, uri) }

    if (list.isNotEmpty()) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            list.forEach { foto -> Miniatura(foto, editavel) { selecionada -> fotoParaApagar.value = selecionada } }
        }
    }

    // Dismissing the dialog or pressing Cancel clears the selection without calling onDelete. The
    // message depends on whether the photo was already sent.
    fotoParaApagar.value?.let { fotoSelecionada ->
        AlertDialog(
            onDismissRequest = { fotoParaApagar.value = null },
            confirmButton = { TextButton(onClick = { onConfirmDelete(onDelete, fotoSelecionada, fotoParaApagar) }) { Text("Apagar") } },
            dismissButton = { TextButton(onClick = { fotoParaApagar.value = null }) { Text("Cancelar") } },
            title = { Text("Apagar foto?") },
            text = {
                Text(if (fotoSelecionada.enviada) "A foto será retirada desta inspeção no Obrarel Ops." else "A foto ainda não enviada será apagada deste aparelho.") }
        )
    }

    // Capture and gallery buttons appear only when the inspection is editable, even if the list is
    // empty.
    if (editavel) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both buttons stay disabled while preparando is true, so a second capture or pick
            // cannot start meanwhile.
            OutlinedButton(
                onClick = { onTakePhotoClick(context, takePictureLauncher, cameraUri) },
                enabled = !preparando.value,
            ) { Text("TIRAR FOTO") }
            OutlinedButton(
                onClick = { pickMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !preparando.value,
            ) { Text("GALERIA") }
            if (preparando.value) Text("Preparando...", color = apagado, style = MaterialTheme.typography.bodySmall)
        }
    }
}
