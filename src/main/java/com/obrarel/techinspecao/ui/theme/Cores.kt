/*
 * Defines the app's fixed colour constants and a theme wrapper that builds a Material 3 light
 * scheme from seven of them. Constants not mapped to a scheme role must be used directly by
 * composables.
 */
package com.obrarel.techinspecao.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Cores do app.
val marca = Color(0xFF1B3A5C)
val inspecao = Color(0xFFE8622C)
val inspecaoTexto = Color(0xFFC4501E)
val apagado = Color(0xFF667085)
val tinta = Color(0xFF1D2939)
val textoBase = Color(0xFF344054)
val papel = Color(0xFFF5F7FA)
val linha = Color(0xFFE4E7EC)
val conforme = Color(0xFF067647)
/**
 * Each status has a strong foreground colour and a pale *Fundo background partner: conforme,
 * alerta and naoConforme.
 */
val conformeFundo = Color(0xFFDCFAE6)
val alerta = Color(0xFFB54708)
val alertaFundo = Color(0xFFFEF0C7)
val naoConforme = Color(0xFFB42318)
val naoConformeFundo = Color(0xFFFEE4E2)

/**
 * Only the roles listed here are overridden. Every other role, such as onPrimary or
 * surfaceVariant, keeps lightColorScheme's defaults.
 */
@Composable
fun TemaTechInspecao(conteudo: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = inspecao,
        secondary = marca,
        background = papel,
        surface = Color.White,
        onSurface = tinta,
        error = naoConforme,
        outline = linha
    ),
    content = conteudo
)
