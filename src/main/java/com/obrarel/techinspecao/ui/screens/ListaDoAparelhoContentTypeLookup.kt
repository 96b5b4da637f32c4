package com.obrarel.techinspecao.ui.screens

// Maps a list index to the content type of the item at that position.
fun ListaDoAparelhoContentTypeLookup(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? =
    { index -> contentType(items[index]) }
