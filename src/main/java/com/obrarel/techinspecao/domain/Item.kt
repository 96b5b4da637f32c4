package com.obrarel.techinspecao.domain

/** Um item (pergunta) da vistoria. */
data class Item(
    val key: String,
    val texto: String,
    val ajuda: String,
    val tipo: String,
    val obrigatorio: Boolean,
    val critico: Boolean,
    val pararTrabalho: Boolean,
    val fotoSeReprovado: Boolean,
    val norma: String?,
    val minimo: Double?,
    val maximo: Double?,
    val unidade: String,
)
