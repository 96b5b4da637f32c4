package com.obrarel.techinspecao.ui.screens

import com.obrarel.techinspecao.domain.InspecaoRemota

internal class ListaDoServidorItemKey(
    private val key: (InspecaoRemota) -> Any,
    private val items: List<InspecaoRemota>,
) : Function1<Int, Any> {

    /**
     * Turns a list position into the key of the item there; the index must be in range.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
