package com.obrarel.techinspecao.ui.screens

// Default content type for list items: none.
val ListaDoAparelhoNoContentType: (Any?) -> Nothing?
    get() = { null }
