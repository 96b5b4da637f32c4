package com.obrarel.techinspecao.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import com.obrarel.techinspecao.domain.Item
import com.obrarel.techinspecao.ui.viewmodel.InspecaoViewModel

// Conteúdo de cada item da lista de itens da inspeção.
internal class ItemRevisaoContent(
    private val items: List<Item>,
    private val vm: InspecaoViewModel,
    private val porItem: Map<String, RespostaEntity?>,
    private val fotosPorItem: Map<String, List<FotoEntity>>,
    private val editavel: Boolean,
    private val id: Long,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must be a valid index into items.
        val item = items[i]
        val resposta = porItem[item.key]
        // An item without photos gets an empty list; resposta is null when unanswered.
        val fotos = fotosPorItem[item.key].orEmpty()
        // Uma nova geracaoRevisao descarta o estado interno do card.
        key(vm.geracaoRevisao) {
            // Callbacks are remembered per vm, id and item, so recomposition reuses them; changing
            // any of these builds new ones.
            ItemCard(
                item = item,
                resposta = resposta,
                fotos = fotos,
                editavel = editavel,
                onResponder = remember(vm, id, item) { vm.respondeItemAction(id, item) },
                onAdicionarFoto = remember(vm, id, item) { vm.adicionarFotoAction(id, item) },
                onRemoverFoto = remember(vm) { vm.removerFotoAction() },
            )
        }
    }
}
