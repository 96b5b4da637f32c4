package com.obrarel.techinspecao.domain

/** Definicao de um checklist. */
data class Definicao(val secoes: List<Secao>) {
    /**
     * This is recomputed on every read. Items follow section order, then their order within each
     * section.
     */
    val itens: List<Item> get() = secoes.flatMap { it.itens }
}
