package com.obrarel.techinspecao.ui.screens

internal object ListaDoServidorNoContentType : Function1<Any?, Any?> {

    /**
     * Every item gets the same null type, so all rows share one reuse pool.
     */
    override fun invoke(item: Any?) = null
}
