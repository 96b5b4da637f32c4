/*
 * Builds the "Sobre" screen as one scrollable Compose column. From top to bottom it shows a
 * gradient header, a card for the inspection module, a protected-project notice, a list of support
 * actions and a footer logo. Screen height sets a compact flag that shrinks padding, spacing and
 * logo sizes across the screen. Each support row is a DadoDesenvolvedora: its click either calls
 * the caller's onAbrirChamado or passes an Intent to abrir. abrir launches the Intent and writes
 * any failure message into the shared erroAbrir state, which is shown below the support card until
 * a later launch succeeds and clears it.
 */
package com.obrarel.techinspecao.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.R
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.conforme
import com.obrarel.techinspecao.ui.theme.conformeFundo
import com.obrarel.techinspecao.ui.theme.linha
import com.obrarel.techinspecao.ui.theme.marca
import com.obrarel.techinspecao.ui.theme.naoConforme
import com.obrarel.techinspecao.ui.theme.textoBase

/**
 * onVoltar is handed straight to Tela. When onAbrirChamado is null, the "Abrir chamado" row and
 * its divider are not emitted at all, so the support list starts with the manual row.
 */
@Composable
fun SobreScreen(onVoltar: () -> Unit, onAbrirChamado: (() -> Unit)? = null) {
    // The threshold is 900 dp of reported screen height. A device reporting 800 dp is compact and
    // gets 14 dp vertical padding and 16 dp spacing between sections. One reporting 960 dp gets 22
    // dp for both.
    val compacto = LocalConfiguration.current.screenHeightDp < 900
    // The context is read during composition because the click lambdas run later, outside
    // composition, where LocalContext cannot be read. Those lambdas use it to start activities.
    val context = LocalContext.current
    // remember keeps the message across recompositions, and null means nothing is shown. Any write
    // from abrir triggers recomposition of the error text under the support card.
    val erroAbrir = remember { mutableStateOf<String?>(null) }
    Tela("Sobre", onVoltar = onVoltar) {
        // verticalScroll comes before the padding modifiers, so the padding sits inside the
        // scrolled content and moves with it. navigationBarsPadding keeps the footer above the
        // system navigation bar when scrolled to the end.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = if (compacto) 14.dp else 22.dp),
            verticalArrangement = Arrangement.spacedBy(if (compacto) 16.dp else 22.dp)
        ) {
            // clip is applied before background so the gradient is cut to the rounded corners.
            // padding comes after background so the gradient also fills the padded area.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFF152541), marca)
                        )
                    )
                    .padding(if (compacto) 18.dp else 22.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // Logo, name column and version badge sit in one row. The weighted middle column
                // pushes the badge to the right edge.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Image(
                        painterResource(R.drawable.obrarel_ops_icon_192),
                        "Logo do App Exemplo",
                        Modifier.size(if (compacto) 54.dp else 64.dp),
                        contentScale = ContentScale.Fit
                    )
                    // weight(1f) gives this column whatever width is left after the fixed-size
                    // logo and the badge are measured.
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        Text(
                            "Empresa Exemplo",
                            color = Color(0xFFB9CBDD),
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                            "App Exemplo",
                            color = Color.White,
                            style = MaterialTheme.typography.headlineSmall
                        )
                    }
                    // The badge uses translucent white so the gradient shows through behind the
                    // version text.
                    Surface(shape = CircleShape, color = Color.White.copy(alpha = 0.12f)) {
                        Text(text = "v2026.11.1", modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp), color = Color.White, style = MaterialTheme.typography.labelMedium)
                    }
                }
                // The divider is translucent white for the same reason, so it reads on the
                // gradient.
                HorizontalDivider(color = Color.White.copy(alpha = 0.18f))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The weighted slogan takes the remaining width and wraps, instead of pushing
                    // the icon out of the row.
                    Text(
                        "Gestão integrada para sua operação.",
                        Modifier.weight(1f),
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Surface(
                        shape = CircleShape,
                        color = Color.White.copy(alpha = 0.12f)
                    ) {
                        // A null contentDescription marks the icon as decorative, so accessibility
                        // services skip it.
                        Icon(
                            iconeConferir,
                            null,
                            Modifier
                                .padding(9.dp)
                                .size(20.dp),
                            tint = Color.White
                        )
                    }
                }
            }
            // The card is flat, with elevation 0, and is outlined by a 1 dp border in linha. The
            // notice card and the support card repeat this same style.
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = BorderStroke(1.dp, linha)
            ) {
                // Module icon on the left, name and description in the middle, status badge on the
                // right. The middle column is weighted, so it absorbs extra width.
                Row(modifier = Modifier.fillMaxWidth().padding(all = 16.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement =
                        Arrangement.spacedBy(space = 14.dp)) {
                    Image(painter = painterResource(id = R.drawable.techinspecao_icone),
                        contentDescription = "Logo do módulo Inspeção", modifier = Modifier.size(size =
                            48.dp))
                    Column(modifier = Modifier.weight(weight = 1.0F, fill = true), verticalArrangement =
                        Arrangement.spacedBy(space = 3.dp), horizontalAlignment = Alignment.Start) {
                        MarcaTechInspecao(tamanho = 18)
                        Text(text = "Inspeções e checklists · v1.1.5",
                            color = apagado, style = MaterialTheme.typography.bodySmall)
                    }
                    // The "Ativo" badge is fixed text. No state is read to decide it.
                    Surface(shape = CircleShape, color = conformeFundo) {
                        Text(text = "Ativo", modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            color = conforme, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = BorderStroke(1.dp, linha)
            ) {
                Row(
                    Modifier.padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(15.dp)
                ) {
                    // The image is fixed at 76 dp regardless of compacto, unlike the header and
                    // footer logos.
                    Image(
                        painterResource(R.drawable.obrarel_ops_integracao),
                        "Alerta de propriedade intelectual da Empresa Exemplo",
                        Modifier.size(76.dp),
                        contentScale = ContentScale.Fit
                    )
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Text(
                            "Projeto autoral protegido",
                            color = naoConforme,
                            style = MaterialTheme.typography.labelLarge
                        )
                        Text(
                            "Este repositório e este aplicativo são projetos autorais protegidos pela Empresa Exemplo e sua equipe.",
                            color = textoBase,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            "",
                            color = apagado,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            // Heading, support card and error text share one column with 10 dp spacing, so a
            // launch error appears directly under the card.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        "Recursos e suporte",
                        color = marca,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        "Acesse ajuda ou fale com a nossa equipe.",
                        color = apagado,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Card(
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    border = BorderStroke(1.dp, linha)
                ) {
                    // A divider is emitted only between two rows, so the card never ends with a
                    // trailing divider.
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        // onAbrirChamado is a read-only parameter, so the null check smart-casts
                        // it. It is then passed as the row's click handler unchanged.
                        if (onAbrirChamado != null) {
                            DadoDesenvolvedora(
                                "Abrir chamado",
                                "Problema, dúvida ou sugestão, com fotos",
                                compacto,
                                onAbrirChamado
                            )
                            HorizontalDivider(color = linha)
                        }
                        // The trailing lambda is the row's onClick, and it builds a fresh Intent
                        // on every tap. The last argument of abrir is the noun inserted into the
                        // error message.
                        DadoDesenvolvedora(
                            "Manual do usuário",
                            "Como usar o app e o sistema",
                            compacto
                        ) {
                            abrir(
                                context,
                                erroAbrir,
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://manual.empresa-exemplo.example/manual/")),
                                "o manual"
                            )
                        }
                        HorizontalDivider(color = linha)
                        // ACTION_VIEW with an https URI is resolved by whichever installed app
                        // handles web links, usually a browser.
                        DadoDesenvolvedora("Site", "www.empresa-exemplo.example", compacto) {
                            abrir(
                                context,
                                erroAbrir,
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.empresa-exemplo.example")),
                                "o site"
                            )
                        }
                        HorizontalDivider(color = linha)
                        // ACTION_SENDTO with a mailto: URI only matches apps that handle that
                        // scheme. With none installed, the message reads "Nenhum aplicativo neste
                        // celular abre e-mail."
                        DadoDesenvolvedora("E-mail", "suporte@empresa-exemplo.example", compacto) {
                            abrir(
                                context,
                                erroAbrir,
                                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:suporte@empresa-exemplo.example")),
                                "e-mail"
                            )
                        }
                        HorizontalDivider(color = linha)
                        // The displayed text and the launched URI are separate literals, so
                        // changing one does not change the other.
                        DadoDesenvolvedora("WhatsApp", "+55 00 00000-0000", compacto) {
                            abrir(
                                context,
                                erroAbrir,
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/5500000000000")),
                                "o WhatsApp"
                            )
                        }
                    }
                }
                // let renders the text only while the state holds a message. The message stays
                // until a later successful launch sets it back to null.
                erroAbrir.value?.let {
                    Text(
                        it,
                        color = naoConforme,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The footer is centred horizontally, with a small top margin and 8 dp at the bottom
            // below the slogan.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp, bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // then() picks the size box from compacto. 150 by 41 dp and 180 by 49 dp have
                // nearly the same ratio, about 3.66 to 3.67. ContentScale.Fit scales the logo to
                // fit inside that box without cropping.
                Image(
                    painterResource(R.drawable.obrarel_tech_oficial),
                    "Logo oficial da Empresa Exemplo",
                    Modifier
                        .then(
                            if (compacto) Modifier.width(150.dp).height(41.dp)
                            else Modifier.width(180.dp).height(49.dp)
                        ),
                    contentScale = ContentScale.Fit
                )
                Text(
                    "Tecnologia a serviço da sua operação.",
                    color = apagado,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * One tappable support row with a title, a value and a trailing icon. compacto only changes
 * vertical padding: 10 dp when compact, 14 dp otherwise.
 */
@Composable
private fun DadoDesenvolvedora(
    titulo: String,
    subtitulo: String,
    compacto: Boolean = false,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the vertical padding is inside the touch target and
    // ripple. onClickLabel gives accessibility services an action label such as "Abrir Site".
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Abrir $titulo", onClick = onClick)
            .padding(vertical = if (compacto) 10.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted text column fills the width not used by the icon circle at the end of the
        // row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(titulo, color = apagado, style = MaterialTheme.typography.labelMedium)
            Text(subtitulo, color = marca, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
        }
        // The circle is only decoration and has no click of its own. Taps anywhere in the row go
        // to the row's onClick.
        Surface(shape = CircleShape, color = Color(0xFFF0F4F8)) {
            IconeAcaoSobre(Modifier.padding(9.dp))
        }
    }
}

/**
 * The caller's modifier is applied before size, so the padding adds to the icon size. With the 9
 * dp padding passed here, the 17 dp icon sits in a circle 35 dp across (9 + 17 + 9).
 */
@Composable
private fun IconeAcaoSobre(modifier: Modifier = Modifier) {
    Icon(
        iconeAbrir,
        null,
        modifier = modifier.size(17.dp),
        tint = marca
    )
}

// Abre o intent; se nenhum app o atender, guarda a mensagem de erro para exibir na tela.
private fun abrir(context: Context, erro: MutableState<String?>, intent: Intent, nome: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the context is not an Activity.
        // addFlags changes the Intent and returns that same object.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // On success the state is cleared, so an earlier failure message disappears.
        erro.value = null
    } catch (_: ActivityNotFoundException) {
        // Only ActivityNotFoundException is caught, and any other exception reaches the caller.
        // For example, nome "o manual" produces "Nenhum aplicativo neste celular abre o manual."
        erro.value = "Nenhum aplicativo neste celular abre $nome."
    }
}
