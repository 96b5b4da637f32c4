package com.obrarel.techinspecao.domain

/** Uma seção do roteiro, com os itens dela. */
data class Secao(val titulo: String, val itens: List<Item>)
