package com.obrarel.techinspecao.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.obrarel.techinspecao.data.local.entity.RespostaEntity

class RespostaInsertAdapter : EntityInsertAdapter<RespostaEntity>() {
    /**
     * No id is generated. Both inspecaoId and itemKey come from the caller, and the update finds
     * the row by that same pair.
     */
    protected override fun createQuery(): String =
        "INSERT INTO `resposta` (`inspecaoId`,`itemKey`,`resposta`,`numero`,`texto`,`observacao`,`respondidaEm`,`pendente`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RespostaEntity) {
        statement.bindLong(1, entity.inspecaoId)
        statement.bindText(2, entity.itemKey)
        // resposta and numero may be NULL, while texto, observacao and respondidaEm are always
        // bound as text.
        val _tmpResposta = entity.resposta
        if (_tmpResposta == null) {
            statement.bindNull(3)
        } else {
            statement.bindText(3, _tmpResposta)
        }
        val _tmpNumero = entity.numero
        if (_tmpNumero == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpNumero)
        }
        statement.bindText(5, entity.texto)
        statement.bindText(6, entity.observacao)
        statement.bindText(7, entity.respondidaEm)
        // pendente is stored as 1 or 0.
        val _tmp = if (entity.pendente) 1L else 0L
        statement.bindLong(8, _tmp)
    }
}
