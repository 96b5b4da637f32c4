package com.obrarel.techinspecao.domain

/** Constantes de chamados (suporte): tipos, modulos, urgencias e limites. */

val TIPOS_CHAMADO = linkedMapOf(
    "problem" to "Problema ou erro",
    "question" to "Dúvida",
    "improvement" to "Sugestão de melhoria",
    "service" to "Pedido de serviço"
)

/**
 * Modules have no separate key, so the display text itself is the value.
 */
val MODULOS_CHAMADO = listOf(
    "Inspeção", "Documentos", "Arquivo", "Manutenção", "Estoque",
    "Financeiro", "SGI", "Acesso e login", "Outro"
)

/**
 * linkedMapOf keeps insertion order, so iteration yields normal, low, high, down, which is not
 * severity order.
 */
val URGENCIAS_CHAMADO = linkedMapOf(
    "normal" to "Normal",
    "low" to "Baixa",
    "high" to "Alta",
    "down" to "Sistema parado"
)

const val ASSUNTO_MINIMO = 3
const val ASSUNTO_MAXIMO = 150
const val DESCRICAO_MINIMA = 10
const val DESCRICAO_MAXIMA = 5000
/** Limite de anexos por chamado. */
const val LIMITE_FOTOS_CHAMADO = 3
/** Limite total de bytes acumulados dos anexos de um chamado (3 MB). */
const val LIMITE_BYTES_CHAMADO = 3L * 1024 * 1024
