package com.obrarel.techinspecao.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import com.obrarel.techinspecao.data.local.entity.RascunhoEntity

class RascunhoUpdateAdapter : EntityDeleteOrUpdateAdapter<RascunhoEntity>() {
    /**
     * The row is matched on inspecaoId. If no row has that value, nothing is changed.
     */
    protected override fun createQuery(): String =
        "UPDATE `rascunho` SET `inspecaoId` = ?,`resumo` = ?,`declarou` = ?,`assinaturaJson` = ?,`pessoasJson` = ?,`atualizadoEm` = ? WHERE `inspecaoId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: RascunhoEntity) {
        statement.bindLong(1, entity.inspecaoId)
        statement.bindText(2, entity.resumo)
        val _tmp = if (entity.declarou) 1L else 0L
        statement.bindLong(3, _tmp)
        statement.bindText(4, entity.assinaturaJson)
        statement.bindText(5, entity.pessoasJson)
        statement.bindLong(6, entity.atualizadoEm)
        // Parameter 7 repeats inspecaoId for the WHERE clause. SET writes back the same value, so
        // an update cannot move a draft to another inspection.
        statement.bindLong(7, entity.inspecaoId)
    }
}
