package com.obrarel.techinspecao.ui.screens

// Maps a list index to the key of the item at that position.
fun ListaDoAparelhoKeyLookup(
    key: (Any?) -> Any,
    items: List<Any?>,
): (Int) -> Any =
    { index -> key(items[index]) }
