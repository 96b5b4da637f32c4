package com.obrarel.techinspecao.data.repository

import androidx.room.withTransaction
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.remote.ApiException
import com.obrarel.techinspecao.data.remote.Filtro
import com.obrarel.techinspecao.data.remote.Servidor
import org.json.JSONObject

class InspecaoRepository(
    private val db: AppDatabase,
    private val api: Servidor,
    private val dao: InspecaoDao,
) {
    // ---- Upload -------------------------------------------------------------------------

    /**
     * Envia uma inspeção: cria no servidor quando preciso, manda as respostas e as fotos.
     * Retorna true se algo foi enviado ou se a inspeção deixou de existir localmente.
     */
    private suspend fun enviar(inicial: InspecaoEntity): Boolean {
        var inspecao = inicial
        var enviou = false

        // 1) Cria a inspeção no servidor (uma vez só — depois fica o serverId).
        if (inspecao.serverId == null) {
            val p = JSONObject()
                .put("p_template_id", inspecao.templateId)
                .put("p_vessel_id", inspecao.bemId)
                .put("p_asset_id", inspecao.equipamentoId ?: JSONObject.NULL)
                .put("p_client_id", inspecao.clientId)
                .put("p_title", inspecao.titulo)
            if (inspecao.numeroViagem.isNotBlank()) p.put("p_voyage_number", inspecao.numeroViagem)

            // A non-string reply throws before anything is saved locally, so the next call retries
            // creation.
            val serverId = (api.rpc("start_inspection", p) as? String)
                ?: throw ApiException("O servidor não devolveu a inspeção.", null, 500)

            // Busca o número e a revisão de edição da inspeção criada.
            val remota = api.select(
                "inspections",
                "number,edit_revision",
                listOf(Filtro("id", "eq", serverId)),
            ).optJSONObject(0)

            db.withTransaction {
                dao.marcarIniciada(inspecao.id, serverId, remota?.optString("number"))
                // A missing row or field yields -1, so only a real non-negative revision is
                // stored.
                val revisao = remota?.optLong("edit_revision", -1L) ?: -1L
                if (revisao >= 0) dao.definirRevisao(inspecao.id, revisao)
            }
            // Reload because the local copy lacks the new serverId and number; a vanished row ends
            // the upload as done.
            inspecao = dao.obter(inspecao.id) ?: return true
            enviou = true
        }

        // 2) Respostas e, por fim, as fotos.
        if (enviarRespostas(inspecao)) enviou = true
        // Re-read after sending answers so the photo step sees the updated row; if the row was
        // deleted meanwhile, report true as the contract above states.
        inspecao = dao.obter(inspecao.id) ?: return true
        if (enviarFotos(inspecao)) enviou = true
        // Limpa o erro registrado da inspeção.
        dao.definirErro(inspecao.id, null)
        return enviou
    }
}
