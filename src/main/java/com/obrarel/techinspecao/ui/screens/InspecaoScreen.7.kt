package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.theme.apagado

// Outlined option button; the selected state fills it with the given colors.
@Composable
private fun Opcao(
    texto: String,
    ativo: Boolean,
    corEscura: Color,
    corClara: Color,
    habilitado: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Disabled colors repeat the enabled ones, so a selected option keeps its fill and border when
    // disabled, and only unselected text dims to apagado.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = habilitado,
        shape = RoundedCornerShape(8.dp),
        colors =
            ButtonDefaults.outlinedButtonColors(
                containerColor = if (ativo) corClara else Color.White,
                contentColor = if (ativo) corEscura else MaterialTheme.colorScheme.onSurface,
                disabledContainerColor = if (ativo) corClara else Color.White,
                disabledContentColor = if (ativo) corEscura else apagado,
            ),
        border = BorderStroke(1.dp, if (ativo) corEscura else MaterialTheme.colorScheme.outline),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp),
    ) {
        // Weight marks the selected option as well as color. One line keeps option buttons the
        // same height.
        Text(texto, fontWeight = if (ativo) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
    }
}

// Whole numbers without decimals, otherwise with a comma as decimal separator.
private fun formatar(valor: Double): String =
    if (valor % 1.0 == 0.0) {
        // Whole values drop the ".0", so 3.0 shows as "3".
        valor.toLong().toString()
    } else {
        // Only the decimal point changes, so 2.5 shows as "2,5".
        valor.toString().replace('.', ',')
    }
