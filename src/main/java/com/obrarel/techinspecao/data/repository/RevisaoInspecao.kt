package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity

// Respostas e fotos de uma inspeção, as locais e as do servidor, lado a lado.

data class RevisaoInspecao(
    val inspecaoId: Long,
    val revisao: Long,
    val locais: List<RespostaEntity>,
    val servidor: List<RespostaEntity>,
    val fotosLocais: List<FotoEntity>,
    val fotosServidor: List<FotoConferida>,
)
