package com.obrarel.techinspecao.ui.screens

// Tipo de conteúdo padrão dos itens: sempre null.
internal fun <T> List<T>.itemsDefaultKey(): (T) -> Any? = { null }
