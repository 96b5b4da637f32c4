package com.obrarel.techinspecao.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardCapitalization

// Campos digitados em maiúsculas (viagem, resumo, respostas de texto).
fun String.emMaiusculas(): String = uppercase()

val tecladoMaiusculas = KeyboardOptions(capitalization = KeyboardCapitalization.Characters)
