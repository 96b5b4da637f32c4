package com.obrarel.techinspecao.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.obrarel.techinspecao.data.local.entity.InspecaoEntity

class InspecaoInsertAdapter : EntityInsertAdapter<InspecaoEntity>() {
    /**
     * A zero id is turned into NULL by nullif, so SQLite generates the rowid for new rows. Any
     * other id is inserted as given, and a conflict on it aborts the statement.
     */
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `inspecao` (`id`,`clientId`,`donoUid`,`serverId`,`serverRevision`,`numero`,`templateId`,`versionId`,`checklistNome`,`bemId`,`bemNome`,`equipamentoId`,`equipamentoNome`,`titulo`,`numeroViagem`,`definicaoJson`,`situacao`,`resultado`,`loteId`,`erro`,`correcao`,`grupoId`,`criadaEm`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Bind indexes 1..23 must follow the column order in createQuery. Adding or reordering a
     * column means renumbering every bind after it.
     */
    protected override fun bind(statement: SQLiteStatement, entity: InspecaoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.clientId)
        statement.bindText(3, entity.donoUid)
        // Each nullable property is read once into a local, so the null check and the bind use the
        // same value and the smart cast holds. Null becomes SQL NULL.
        val _tmpServerId = entity.serverId
        if (_tmpServerId == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpServerId)
        }
        val _tmpServerRevision = entity.serverRevision
        if (_tmpServerRevision == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, _tmpServerRevision)
        }
        val _tmpNumero = entity.numero
        if (_tmpNumero == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpNumero)
        }
        statement.bindText(7, entity.templateId)
        statement.bindText(8, entity.versionId)
        statement.bindText(9, entity.checklistNome)
        statement.bindText(10, entity.bemId)
        statement.bindText(11, entity.bemNome)
        val _tmpEquipamentoId = entity.equipamentoId
        if (_tmpEquipamentoId == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, _tmpEquipamentoId)
        }
        val _tmpEquipamentoNome = entity.equipamentoNome
        if (_tmpEquipamentoNome == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, _tmpEquipamentoNome)
        }
        statement.bindText(14, entity.titulo)
        statement.bindText(15, entity.numeroViagem)
        statement.bindText(16, entity.definicaoJson)
        statement.bindText(17, entity.situacao)
        val _tmpResultado = entity.resultado
        if (_tmpResultado == null) {
            statement.bindNull(18)
        } else {
            statement.bindText(18, _tmpResultado)
        }
        val _tmpLoteId = entity.loteId
        if (_tmpLoteId == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, _tmpLoteId)
        }
        val _tmpErro = entity.erro
        if (_tmpErro == null) {
            statement.bindNull(20)
        } else {
            statement.bindText(20, _tmpErro)
        }
        val _tmpCorrecao = entity.correcao
        if (_tmpCorrecao == null) {
            statement.bindNull(21)
        } else {
            statement.bindText(21, _tmpCorrecao)
        }
        val _tmpGrupoId = entity.grupoId
        if (_tmpGrupoId == null) {
            statement.bindNull(22)
        } else {
            statement.bindText(22, _tmpGrupoId)
        }
        // criadaEm is bound as a plain Long; no date conversion happens here.
        statement.bindLong(23, entity.criadaEm)
    }
}
