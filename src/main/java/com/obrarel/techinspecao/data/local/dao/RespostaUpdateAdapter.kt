package com.obrarel.techinspecao.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import com.obrarel.techinspecao.data.local.entity.RespostaEntity

class RespostaUpdateAdapter : EntityDeleteOrUpdateAdapter<RespostaEntity>() {
    /**
     * The row is found by the pair inspecaoId and itemKey. If the pair matches no row, the update
     * changes nothing.
     */
    protected override fun createQuery(): String =
        "UPDATE `resposta` SET `inspecaoId` = ?,`itemKey` = ?,`resposta` = ?,`numero` = ?,`texto` = ?,`observacao` = ?,`respondidaEm` = ?,`pendente` = ? WHERE `inspecaoId` = ? AND `itemKey` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: RespostaEntity) {
        statement.bindLong(1, entity.inspecaoId)
        statement.bindText(2, entity.itemKey)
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
        val _tmp = if (entity.pendente) 1L else 0L
        statement.bindLong(8, _tmp)
        // Parameters 9 and 10 repeat the key for the WHERE clause. If itemKey differs from the
        // stored row, a different row or no row is updated; the key is never renamed.
        statement.bindLong(9, entity.inspecaoId)
        statement.bindText(10, entity.itemKey)
    }
}
