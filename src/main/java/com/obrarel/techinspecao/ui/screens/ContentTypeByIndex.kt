package com.obrarel.techinspecao.ui.screens

/**
 * Maps a lazy-list index to that element's content type, which may be null.
 */
internal fun <T> List<T>.contentTypeByIndex(contentType: (T) -> Any?): (Int) -> Any? =
    { i -> contentType(this[i]) }
