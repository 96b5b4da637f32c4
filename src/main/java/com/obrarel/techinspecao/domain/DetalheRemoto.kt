package com.obrarel.techinspecao.domain

/**
 * Detalhe completo de uma inspeção remota. [definicao] pode ser null.
 */
data class DetalheRemoto(
    val inspecao: InspecaoRemota,
    val definicao: Definicao?,
    /** Respostas indexadas por chave. */
    val respostas: Map<String, RespostaRemota>,
    val naoConformidades: List<NcRemota>,
    val fotos: List<FotoRemota>,
    val assinaturas: List<AssinaturaRemota>,
)
