package com.obrarel.techinspecao.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.obrarel.techinspecao.data.local.entity.RascunhoEntity

class RascunhoInsertAdapter : EntityInsertAdapter<RascunhoEntity>() {
    /**
     * inspecaoId has no nullif here, so the caller's value is stored as is. A 0 is written as 0,
     * not replaced by a generated key.
     */
    protected override fun createQuery(): String =
        "INSERT INTO `rascunho` (`inspecaoId`,`resumo`,`declarou`,`assinaturaJson`,`pessoasJson`,`atualizadoEm`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RascunhoEntity) {
        statement.bindLong(1, entity.inspecaoId)
        statement.bindText(2, entity.resumo)
        // declarou is stored as 1 or 0.
        val _tmp = if (entity.declarou) 1L else 0L
        statement.bindLong(3, _tmp)
        statement.bindText(4, entity.assinaturaJson)
        statement.bindText(5, entity.pessoasJson)
        statement.bindLong(6, entity.atualizadoEm)
    }
}
