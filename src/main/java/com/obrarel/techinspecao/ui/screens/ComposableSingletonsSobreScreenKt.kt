package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.obrarel.techinspecao.R
import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.theme.apagado
import com.obrarel.techinspecao.ui.theme.conforme
import com.obrarel.techinspecao.ui.theme.conformeFundo

// Composable lambdas of the "Sobre" screen kept as shared singletons.
@Suppress("ktlint")
internal object `ComposableSingletons$SobreScreenKt` {
  /**
   * The number argument is this lambda's group key and must stay unique within the object; false
   * disables recomposition tracking, as the block captures nothing.
   */
  internal val `lambda$_1737954346`: @Composable () -> Unit = composableLambdaInstance(
     -1737954346, false) @Composable {
    Text(text = "v2026.11.1", modifier = Modifier.padding(horizontal = 11.dp, vertical = 7.dp), color = Color.White, style = MaterialTheme.typography.labelMedium)
  } as @Composable () -> Unit

  internal val `lambda$1318287067`: @Composable () -> Unit = composableLambdaInstance(
     1318287067, false) @Composable {
    Text(text = "Ativo", modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = conforme, style = MaterialTheme.typography.labelSmall)
  } as @Composable () -> Unit

  /**
   * The ColumnScope receiver is required by callers passing column content, though the body only
   * lays out a single row.
   */
  internal val `lambda$_1852162020`: @Composable ColumnScope.() -> Unit =
      composableLambdaInstance(
     -1852162020, false, @Composable fun ColumnScope.() {
    Row(modifier = Modifier.fillMaxWidth().padding(all = 16.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement =
            Arrangement.spacedBy(space = 14.dp)) {
      // The content description is the text accessibility services read for the logo.
      Image(painter = painterResource(id = R.drawable.techinspecao_icone),
          contentDescription = "Logo do módulo Inspeção", modifier = Modifier.size(size =
            48.dp))
      // Weight 1 with fill lets this column take all width left after the icon and badge, so the
      // badge stays at the row's end.
      Column(modifier = Modifier.weight(weight = 1.0F, fill = true), verticalArrangement =
          Arrangement.spacedBy(space = 3.dp), horizontalAlignment = Alignment.Start) {
        MarcaTechInspecao(tamanhoSp = 18)
        Text(text = "Inspeções e checklists · v1.1.5",
            color = apagado, style = MaterialTheme.typography.bodySmall)
      }
      // The badge content comes from the shared lambda above rather than an inline block, so one
      // instance is reused across recompositions.
      Surface(shape = CircleShape, color = conformeFundo, content = `lambda$1318287067`)
    }
  }) as @Composable ColumnScope.() -> Unit

  internal val `lambda$_970126692`: @Composable () -> Unit = composableLambdaInstance(
     -970126692, false) @Composable {
    IconeAcaoSobre(modifier = Modifier.padding(9.dp))
  } as @Composable () -> Unit
}
