package com.obrarel.techinspecao.data.sessao

import android.content.Context
import android.content.SharedPreferences

object Inatividade {

    /** Tempo de inércia, em milissegundos, a partir do qual a sessão cai. */
    const val LIMITE_MS = 20 * 60 * 1000L

    /** O recado que abre a tela de login depois da queda. */
    const val MENSAGEM =
        "Sessão encerrada depois de 20 minutos sem uso. Entre novamente."

    private const val ARQUIVO = "sessao"
    private const val CHAVE = "ultima_atividade"

    private const val INTERVALO_GRAVACAO_MS = 5_000L

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)

    /** Última atividade que já foi gravada no disco. Vale para o processo todo. */
    @Volatile
    private var ultimaEmMemoria = 0L

    /**
     * Anota que a pessoa está aqui. Na maioria das chamadas não toca no disco:
     * só grava quando passou INTERVALO_GRAVACAO_MS desde a última gravação.
     */
    fun registrar(context: Context, agora: Long = System.currentTimeMillis()) {
        // A fresh process has 0 here, so its first call always writes. Because of the throttle,
        // the stored time can trail real activity by up to 5 s.
        if (agora - ultimaEmMemoria < INTERVALO_GRAVACAO_MS) return
        ultimaEmMemoria = agora
        prefs(context).edit().putLong(CHAVE, agora).apply()
    }

    /**
     * Sessão caiu de vez? Usa a atividade mais recente entre a memória e o disco.
     * Sem o que ler, é primeira entrada.
     */
    fun venceu(context: Context, agora: Long = System.currentTimeMillis()): Boolean {
        // Memory is 0 after a process restart, so only the disk remembers earlier activity.
        val ultima = maxOf(ultimaEmMemoria, prefs(context).getLong(CHAVE, 0))
        // 0 means nothing recorded yet, which never counts as expired. Last activity at 1,000,000
        // ms expires at 2,200,000 ms.
        return ultima > 0 && agora - ultima >= LIMITE_MS
    }

    /** Sessão nasce agora: chamar no momento em que a pessoa entra. */
    fun reiniciar(context: Context) {
        // Zeroing forces registrar to write now instead of being throttled.
        ultimaEmMemoria = 0
        registrar(context)
    }
}
