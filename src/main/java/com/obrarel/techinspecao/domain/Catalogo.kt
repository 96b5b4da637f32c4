package com.obrarel.techinspecao.domain

/** Catálogo de bens, equipamentos e checklists. */
data class Catalogo(
    val bens: List<Bem>,
    val equipamentos: List<Equipamento>,
    val checklists: List<Checklist>,
    val atualizadoEm: Long,
)
