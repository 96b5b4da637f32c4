package com.obrarel.techinspecao.ui.viewmodel

import com.obrarel.techinspecao.data.local.entity.RascunhoEntity

suspend fun salvarRascunhoInspecao(
    rascunho: RascunhoEntity?,
    model: InspecaoViewModel,
    inspecaoId: Long,
    aviso: String?,
) {
    // A null draft deletes the stored one; the warning is shown after either branch.
    if (rascunho == null) {
        model.repository.apagarRascunho(inspecaoId)
    } else {
        model.repository.salvarRascunho(rascunho)
    }
    if (aviso != null) model.setMensagem(aviso)
}
