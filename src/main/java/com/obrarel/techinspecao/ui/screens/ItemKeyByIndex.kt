package com.obrarel.techinspecao.ui.screens

/**
 * Maps a lazy-list index to that element's key; i must be in bounds.
 */
internal fun <T> List<T>.itemKeyByIndex(key: (T) -> Any): (Int) -> Any = { i -> key(this[i]) }
