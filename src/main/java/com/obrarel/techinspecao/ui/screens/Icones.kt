package com.obrarel.techinspecao.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.DirectionsBoat
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.ui.graphics.vector.ImageVector

// Ícones usados pelas telas.
val iconeSincronizar: ImageVector = Icons.Outlined.Sync
val iconeVoltar: ImageVector = Icons.AutoMirrored.Outlined.ArrowBack
val iconeEnviar: ImageVector = Icons.AutoMirrored.Outlined.Send
val iconeSalvar: ImageVector = Icons.Outlined.Save
val iconeAssinar: ImageVector = Icons.Outlined.Draw
val iconeNavio: ImageVector = Icons.Outlined.DirectionsBoat
val iconeEquipamento: ImageVector = Icons.Outlined.Build
val iconeChecklist: ImageVector = Icons.Outlined.Checklist
val iconeConferir: ImageVector = Icons.Outlined.Verified
val iconeAbrir: ImageVector = Icons.AutoMirrored.Outlined.OpenInNew
