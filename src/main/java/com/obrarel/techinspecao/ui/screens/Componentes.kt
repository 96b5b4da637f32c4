/*
 * Shared Compose building blocks for the inspection screens: a branded header, a standard screen
 * scaffold, badges, a notice bar and primary, secondary and back buttons. Tela is the entry point;
 * it stacks a white status-bar strip, the brand header (CabecalhoDaMarca), an optional fixed title
 * row and the content, plus an optional side panel. The header reads its session actions from
 * LocalCabecalhoApp, which defaults to null, so when nothing provides a value the header shows
 * only the logo and brand name. Layout choices depend on screen size from LocalConfiguration, and
 * one remembered flag lets the header hide on downward scrolls.
 */
package com.obrarel.techinspecao.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.OffsetDateTime
import java.util.Date

import com.obrarel.techinspecao.R
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.inspecao
import com.obrarel.techinspecao.ui.theme.inspecaoTexto
import com.obrarel.techinspecao.ui.theme.linha
import com.obrarel.techinspecao.ui.theme.marca
import com.obrarel.techinspecao.ui.theme.papel

// =====================================================================
// Layout base e componentes reutilizáveis.
// =====================================================================

val LocalCabecalhoApp = staticCompositionLocalOf<CabecalhoApp?> { null }

/**
 * Alias of the theme's inspecao color.
 */
val corModulo = inspecao

/**
 * Renders the brand word as a single styled span, so its size and color can be changed without
 * affecting the text around it.
 */
@Composable
fun MarcaTechInspecao(tamanho: Int = 18, destacada: Boolean = false) {
    Text(
        text = buildAnnotatedString {
            // When destacada is true, a fixed literal color replaces the theme's inspecaoTexto.
            withStyle(SpanStyle(color = if (destacada) Color(0xFFFF7A45) else inspecaoTexto)) {
                append("Inspeção")
            }
        },
        fontSize = tamanho.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * With app == null, only the logo and brand name are drawn; the Sair button and the whole second
 * row of actions are left out.
 */
@Composable
internal fun CabecalhoDaMarca(app: CabecalhoApp?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.techinspecao_icone),
                contentDescription = "Logo do módulo Inspeção",
                contentScale = ContentScale.Fit,
                modifier = Modifier.size(36.dp)
            )
            Spacer(Modifier.size(8.dp))
            // weight(1f) lets this column take the width left between the logo and the Sair
            // button, so a long email is cut off with an ellipsis instead of pushing the button
            // off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                MarcaTechInspecao(tamanho = 17)
                // email is a function that is called on every recomposition; when it is null or
                // returns null, the line is not drawn and the brand name stands alone.
                app?.email?.invoke()?.let { email ->
                    Text(
                        email,
                        style = MaterialTheme.typography.bodySmall,
                        color = apagado,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            app?.let { cabecalho ->
                OutlinedButton(
                    onClick = cabecalho.onSair,
                    shape = RoundedCornerShape(11.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    Text("Sair", fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // This second row appears only when app is present: Módulos sits on the left, and the
        // weight(1f) spacer pushes sync and Sobre to the right edge.
        app?.let { cabecalho ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(
                    onClick = cabecalho.onVoltarModulos,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) {
                    Icon(Icons.Outlined.Apps, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.size(4.dp))
                    Text("Módulos")
                }
                Spacer(Modifier.weight(1f))
                // The button is disabled while atualizando is true, so repeated taps cannot start
                // another refresh; a spinner replaces the icon for that time.
                IconButton(
                    onClick = cabecalho.onForcarAtualizacao,
                    enabled = !cabecalho.atualizando
                ) {
                    if (cabecalho.atualizando) {
                        CircularProgressIndicator(modifier = Modifier.size(19.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(
                            iconeSincronizar,
                            contentDescription = "Forçar atualização da Central e dos módulos",
                            tint = marca
                        )
                    }
                }
                TextButton(
                    onClick = cabecalho.onSobre,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) {
                    Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.size(4.dp))
                    Text("Sobre")
                }
            }
        }
    }
}

/**
 * Tela padrão com cabeçalho, ação de voltar opcional, área de conteúdo e
 * painel lateral opcional.
 */
@Composable
fun Tela(
    titulo: String? = null,
    subtitulo: String? = null,
    onVoltar: (() -> Unit)? = null,
    mostrarMarca: Boolean = true,
    recolherAoRolar: Boolean = false,
    painelLateral: (@Composable ColumnScope.() -> Unit)? = null,
    conteudo: @Composable ColumnScope.() -> Unit
) {
    // Size thresholds, for example: a phone in landscape at 800x360 dp is both telaCompacta and
    // alturaCompacta, while a portrait phone at 360x780 dp is telaCompacta only, because of its
    // width.
    val configuracao = LocalConfiguration.current
    val telaCompacta = configuracao.screenWidthDp < 400 || configuracao.screenHeightDp < 480
    val alturaCompacta = configuracao.screenHeightDp < 480
    // recolhido only tightens paddings and the title style; it does not hide anything. It is set
    // for any compact screen, even when scrolling never collapses the header.
    val recolhido = recolherAoRolar || telaCompacta
    // Remembered across recompositions, so a hidden header stays hidden until the user scrolls up
    // again.
    var cabecalhoVisivel by remember { mutableStateOf(true) }
    // Esconde a marca ao rolar para baixo e a mostra de novo ao rolar para cima.
    val recolherCabecalho = remember {
        object : NestedScrollConnection {
            /**
             * onPreScroll sees each drag delta before the child list does. A negative y means the
             * content is moving toward its end. The 6 px dead zone ignores small jitter, so the
             * header does not flicker.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (available.y < -6f) cabecalhoVisivel = false
                else if (available.y > 6f) cabecalhoVisivel = true
                // Returning Offset.Zero consumes nothing, so the child still scrolls by the full
                // amount; the connection only observes.
                return Offset.Zero
            }
        }
    }
    Column(
        Modifier.fillMaxSize().background(papel)
    ) {
        // A white strip exactly as tall as the status bar, so everything below starts under the
        // system bar and the bar area matches the header background.
        Spacer(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .windowInsetsTopHeight(WindowInsets.statusBars)
        )
        // On short screens a title takes priority over the brand header. Example: with a height of
        // 360 dp and titulo set, only the title row is shown.
        if (mostrarMarca && (!alturaCompacta || titulo == null)) {
            // When recolherAoRolar is false, visible is always true, because the scroll connection
            // is not attached and cabecalhoVisivel is never changed.
            AnimatedVisibility(
                visible = !recolherAoRolar || cabecalhoVisivel,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                CabecalhoDaMarca(LocalCabecalhoApp.current)
            }
        }
        if (titulo != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(papel)
                    // O título fica visualmente fixo: começa abaixo da barra do
                    // sistema e não rola junto da logomarca ou da lista.
                    .padding(horizontal = 16.dp, vertical = if (recolhido) 8.dp else 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Without onVoltar the title starts at the left padding, with no placeholder for
                // the button.
                if (onVoltar != null) {
                    BotaoVoltarRedondo(onVoltar)
                }
                Column(
                    Modifier.weight(1f).padding(horizontal = 10.dp, vertical = if (recolhido) 2.dp else 4.dp)
                ) {
                    Text(titulo, style = if (recolhido) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    subtitulo?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = apagado,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // Divider between the fixed title and the scrolling content; it is drawn only when
            // there is a title.
            Linha()
        }

        // Short screens with a side panel switch to a side-by-side layout, so the panel does not
        // take vertical space from the content.
        if (alturaCompacta && painelLateral != null) {
            // weight(1f) makes this row fill the height left under the header and title.
            Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .then(if (recolherAoRolar) Modifier.nestedScroll(recolherCabecalho) else Modifier)
                ) {
                    conteudo()
                }
                // A 1 dp vertical divider between the content and the panel.
                Box(Modifier.fillMaxHeight().width(1.dp).background(linha))
                // A fixed 300 dp panel that scrolls on its own and centers short content
                // vertically; navigationBarsPadding keeps its controls clear of the system
                // navigation bar.
                Column(
                    Modifier
                        .width(300.dp)
                        .fillMaxHeight()
                        .background(Color.White)
                        .navigationBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    painelLateral()
                }
            }
        } else {
            // Stacked layout: the content takes all remaining height, and the panel below keeps
            // its natural height, so the panel is always visible and the content area shrinks
            // instead.
            Column(
                Modifier
                    .weight(1f)
                    .then(if (recolherAoRolar) Modifier.nestedScroll(recolherCabecalho) else Modifier)
            ) {
                conteudo()
            }
            // Paddings shrink on compact screens: 12 dp horizontal when telaCompacta, and 8 dp
            // vertical when recolhido, instead of 16 dp each.
            painelLateral?.let {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .navigationBarsPadding()
                        .padding(
                            horizontal = if (telaCompacta) 12.dp else 16.dp,
                            vertical = if (recolhido) 8.dp else 16.dp
                        )
                ) {
                    it()
                }
            }
        }
    }
}

/**
 * A full-width 1 dp horizontal rule in the theme's linha color.
 */
@Composable internal fun Linha() = Box(Modifier.fillMaxWidth().height(1.dp).background(linha))

/**
 * Small label whose RoundedCornerShape(50) is 50 percent of its height, which gives a pill shape
 * whatever the text length.
 */
@Composable
fun Selo(texto: String, corTexto: Color, corFundo: Color) {
    Text(
        texto,
        modifier = Modifier
            .background(corFundo, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = corTexto,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The first padding sits outside the background and acts as a margin. The second is inner spacing,
 * with only 2 dp at the end because the TextButton adds its own padding.
 */
@Composable
fun Aviso(texto: String, onFechar: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(Color(0xFFEAF0FF), RoundedCornerShape(10.dp))
            .padding(start = 12.dp, top = 2.dp, end = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(texto, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onFechar) { Text("OK") }
    }
}

/**
 * Full-width main action button. It is 48 dp tall on screens narrower than 400 dp and 52 dp
 * otherwise; only the width is checked here, unlike Tela.
 */
@Composable
fun BotaoPrincipal(texto: String, icone: ImageVector, habilitado: Boolean, onClick: () -> Unit) {
    val telaCompacta = LocalConfiguration.current.screenWidthDp < 400
    Button(
        onClick = onClick,
        enabled = habilitado,
        modifier = Modifier.fillMaxWidth().height(if (telaCompacta) 48.dp else 52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = inspecao)
    ) {
        Icon(icone, null, Modifier.size(20.dp))
        Spacer(Modifier.size(10.dp))
        Text(texto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Outlined counterpart, 4 dp shorter than BotaoPrincipal at each size.
 */
@Composable
fun BotaoSecundario(texto: String, icone: ImageVector, habilitado: Boolean, onClick: () -> Unit) {
    val telaCompacta = LocalConfiguration.current.screenWidthDp < 400
    OutlinedButton(
        onClick = onClick,
        enabled = habilitado,
        modifier = Modifier.fillMaxWidth().height(if (telaCompacta) 44.dp else 48.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, if (habilitado) inspecaoTexto.copy(alpha = 0.55f) else linha),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = inspecaoTexto)
    ) {
        Icon(icone, null, Modifier.size(19.dp))
        Spacer(Modifier.size(10.dp))
        Text(texto, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A pill-shaped back button with an icon and the word Voltar; the end padding is larger than the
 * start to balance the text against the icon.
 */
@Composable
private fun BotaoVoltar(onVoltar: () -> Unit) {
    OutlinedButton(
        onClick = onVoltar,
        modifier = Modifier.padding(start = 4.dp, end = 4.dp).height(40.dp),
        shape = RoundedCornerShape(50),
        border = BorderStroke(1.dp, marca.copy(alpha = 0.22f)),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = marca),
        contentPadding = PaddingValues(start = 10.dp, end = 14.dp)
    ) {
        Icon(iconeVoltar, null, Modifier.size(20.dp))
        Spacer(Modifier.size(5.dp))
        Text("Voltar", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * A 40 dp circular back button drawn with Box instead of a Material button. onClickLabel and the
 * icon's contentDescription give accessibility services the action name, since no text is shown.
 */
@Composable
private fun BotaoVoltarRedondo(onVoltar: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(start = 4.dp)
            .size(40.dp)
            .background(Color.White, RoundedCornerShape(50))
            .border(1.dp, marca.copy(alpha = 0.22f), RoundedCornerShape(50))
            .clickable(onClickLabel = "Voltar", onClick = onVoltar),
        contentAlignment = Alignment.Center
    ) {
        Icon(iconeVoltar, contentDescription = "Voltar", modifier = Modifier.size(22.dp), tint = marca)
    }
}

/** Data ISO do servidor em forma curta ("dd/MM HH:mm"); null quando não há data. */
fun dataCurta(iso: String?): String? = iso?.let { DATA.format(Date.from(OffsetDateTime.parse(it).toInstant())) }
