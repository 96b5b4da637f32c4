package com.obrarel.techinspecao.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.obrarel.techinspecao.data.local.entity.FotoEntity

class FotoInsertAdapter : EntityInsertAdapter<FotoEntity>() {
    /**
     * As in the inspection insert, an id of 0 (the FotoEntity default) binds NULL through nullif,
     * so SQLite assigns the id. OR ABORT stops the insert on a constraint conflict.
     */
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `foto` (`id`,`inspecaoId`,`itemKey`,`arquivo`,`nome`,`tipo`,`tamanho`,`sha256`,`enviada`,`idServidor`,`caminhoServidor`,`criadaEm`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: FotoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.inspecaoId)
        statement.bindText(3, entity.itemKey)
        statement.bindText(4, entity.arquivo)
        statement.bindText(5, entity.nome)
        statement.bindText(6, entity.tipo)
        statement.bindLong(7, entity.tamanho)
        statement.bindText(8, entity.sha256)
        // The Boolean is stored as an INTEGER, 1 for true and 0 for false.
        val _tmp = if (entity.enviada) 1L else 0L
        statement.bindLong(9, _tmp)
        // idServidor and caminhoServidor stay NULL until they are set on the entity.
        val _tmpIdServidor = entity.idServidor
        if (_tmpIdServidor == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpIdServidor)
        }
        val _tmpCaminhoServidor = entity.caminhoServidor
        if (_tmpCaminhoServidor == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmpCaminhoServidor)
        }
        statement.bindLong(12, entity.criadaEm)
    }
}
