package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrarel.techinspecao.ui.Text
import com.obrarel.techinspecao.ui.theme.naoConforme

/**
 * Every lambda here captures no state, so each is built once and callers share the same instance;
 * a stable reference lets Compose skip recomposing the slot it fills.
 */
internal object ComposableSingletons {
    /**
     * The RowScope receiver fits Row-scoped content slots, such as a Material3 button's content.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Verificar acesso novamente")
    }

    /**
     * Usable only as a lazy list item, adding a 16 dp gap.
     */
    val `lambda-2`: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(modifier = Modifier.height(16.dp))
    }

    val `lambda-3`: @Composable () -> Unit = @Composable {
        Text(text = "Resposta")
    }

    val `lambda-4`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Remover")
    }

    val `lambda-5`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancelar")
    }

    val `lambda-6`: @Composable () -> Unit = @Composable {
        Text(text = "Remover foto?")
    }

    val `lambda-7`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "+ Foto")
    }

    val `lambda-8`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Galeria")
    }

    /**
     * Unlike lambda-4, this one is tinted with naoConforme and set in labelSmall, so the two are
     * not interchangeable.
     */
    val `lambda-9`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Remover",
            color = naoConforme,
            style = MaterialTheme.typography.labelSmall
        )
    }

    val `lambda-10`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Manter pendentes e continuar")
    }

    val `lambda-11`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancelar")
    }

    val `lambda-12`: @Composable () -> Unit = @Composable {
        Text(text = "Conferir alterações")
    }

    val `lambda-13`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Descartar esta inspeção (ainda não enviada)",
            color = naoConforme,
            style = MaterialTheme.typography.bodySmall
        )
    }

    val `lambda-14`: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Conferir com o servidor")
    }
}
