package com.obrarel.techinspecao.ui.screens

import com.obrarel.techinspecao.domain.InspecaoRemota

// Click action for a server-side inspection row: opens it by id.
internal fun ListaDoServidorOpenAction(
    onAbrir: (String) -> Unit,
    inspecao: InspecaoRemota,
): () -> Unit =
    { onAbrir(inspecao.id) }
