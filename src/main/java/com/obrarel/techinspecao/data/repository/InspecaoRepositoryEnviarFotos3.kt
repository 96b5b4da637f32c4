package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.local.entity.InspecaoEntity

/** Marca as fotos como enviadas, uma a uma, avançando a revisão da inspeção a cada foto. */
private class InspecaoRepositoryEnviarFotos3(private val enviadas: List<Triple<Long, String, String>>, private val repository: InspecaoRepository, private val inspecao: InspecaoEntity) {
    suspend operator fun invoke() {
                // avancarRevisao runs once per photo, so three photos mean three calls; an empty
                // list changes nothing.
                for ((fotoId, fileUuid, servidorId) in enviadas) {
                    repository.dao.marcarFotoEnviada(fotoId, fileUuid, servidorId)
                    repository.dao.avancarRevisao(inspecao.id)
                }
            }
}
