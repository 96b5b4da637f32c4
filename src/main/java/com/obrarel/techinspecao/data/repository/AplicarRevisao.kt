package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity
import java.time.Instant

/**
 * Aplica a revisão do servidor preservando o cadastro local: as respostas enviadas são removidas e
 * as do servidor gravadas por cima, exceto nos itens com resposta pendente; as pendentes são
 * regravadas com a hora atual; fotos já enviadas sem correspondência no servidor são removidas, as
 * correspondentes marcadas como enviadas e as baixadas inseridas; por fim o lote e o erro são
 * limpos e a revisão é guardada.
 */
suspend fun InspecaoRepository.aplicarRevisao(
    revisao: RevisaoInspecao,
    inspecao: InspecaoEntity,
    correspondencias: List<Pair<FotoEntity, FotoConferida>>,
    baixadas: List<FotoEntity>,
) {
    val pendentes = revisao.locais.filter { it.pendente }
    val chavesPendentes = pendentes.map { it.itemKey }.toSet()
    // Runs before the server answers are saved, so sent answers the server no longer has are
    // dropped.
    dao.removerRespostasEnviadas(inspecao.id)
    // The server answer is skipped for any item with a pending local answer, so unsent edits
    // survive.
    revisao.servidor.filterNot { it.itemKey in chavesPendentes }.forEach { dao.salvarResposta(it) }

    val agora = Instant.now().toString()
    pendentes.forEach { dao.salvarResposta(it.copy(respondidaEm = agora)) }

    val conferidos = correspondencias.map { it.first.id }.toSet()
    // Only photos already sent with no server match are deleted; unsent local photos stay.
    revisao.fotosLocais.filter { it.enviada && it.id !in conferidos }.forEach { dao.removerFoto(it.id) }
    correspondencias.forEach { (local, conferida) ->
        dao.marcarFotoEnviada(local.id, conferida.id, conferida.caminho)
    }
    baixadas.forEach { dao.inserirFoto(it) }

    dao.definirLote(inspecao.id, null)
    // Stored only after answers and photos are applied.
    dao.definirRevisao(inspecao.id, revisao.revisao)
    dao.definirErro(inspecao.id, null)
}
