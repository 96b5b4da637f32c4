package com.obrarel.techinspecao.domain

/**
 * Um modelo de checklist: identidade do template, a versao que sera preenchida,
 * e a definicao em si.
 */
data class Checklist(
    val templateId: String,
    val versionId: String,
    val codigo: String,
    val nome: String,
    val escopo: String,        // vessel | asset
    val classe: String?,       // null: serve para qualquer classe
    val definicao: Definicao,
    val definicaoJson: String, // JSON cru da definicao
) {
    /** True se o checklist se aplica a uma unidade da classe informada. */
    fun serveParaBem(bem: Bem): Boolean = classe == null || classe == bem.classe

    /** True em modelos de escopo "asset". */
    val exigeEquipamento: Boolean get() = escopo == "asset"
}
