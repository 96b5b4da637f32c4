/*
 * Opens the app's Room database as a single shared instance and upgrades older on-disk versions up
 * to schema version 10. Each Migration object handles one version step, either creating a table or
 * adding columns and indexes with raw SQL. get() builds the database once and registers every
 * migration, so Room can run the steps in order from whatever version is stored on the device. The
 * DAO accessors are the only entry points other code uses once the instance exists.
 */
package com.obrarel.techinspecao.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.obrarel.techinspecao.data.local.dao.CacheDao
import com.obrarel.techinspecao.data.local.dao.InspecaoDao
import com.obrarel.techinspecao.data.local.entity.CacheEntity
import com.obrarel.techinspecao.data.local.entity.FotoEntity
import com.obrarel.techinspecao.data.local.entity.InspecaoEntity
import com.obrarel.techinspecao.data.local.entity.RascunhoEntity
import com.obrarel.techinspecao.data.local.entity.RespostaEntity

/**
 * The version number must equal the last migration's end version; raising it without adding a
 * matching Migration makes opening fail for users on the previous version.
 */
@Database(
    entities = [InspecaoEntity::class, CacheEntity::class, FotoEntity::class, RascunhoEntity::class, RespostaEntity::class],
    version = 10,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun inspecaoDao(): InspecaoDao
    abstract fun cacheDao(): CacheDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        // v2 -> v3: tabela de fotos.
        private val MIGRACAO_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The table, column types and constraints must match what Room expects for
                // FotoEntity, or Room's schema check fails when the database opens.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `foto` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`inspecaoId` INTEGER NOT NULL, " +
                        "`itemKey` TEXT NOT NULL, " +
                        "`arquivo` TEXT NOT NULL, " +
                        "`nome` TEXT NOT NULL, " +
                        "`tipo` TEXT NOT NULL, " +
                        "`tamanho` INTEGER NOT NULL, " +
                        "`sha256` TEXT NOT NULL, " +
                        "`enviada` INTEGER NOT NULL, " +
                        "`criadaEm` INTEGER NOT NULL, " +
                        "FOREIGN KEY(`inspecaoId`) REFERENCES `inspecao`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE" +
                        ")",
                )
                // The index name follows Room's default pattern index_<table>_<column>, so it
                // matches what Room expects for an indexed inspecaoId.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_foto_inspecaoId` ON `foto` (`inspecaoId`)")
            }
        }

        // v3 -> v4: isolamento por usuário nas inspeções salvas.
        // Inspeções antigas ficam com donoUid vazio.
        private val MIGRACAO_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a default value to add a NOT NULL column to a table that already
                // has rows, so existing inspections are filled with the empty string.
                db.execSQL("ALTER TABLE `inspecao` ADD COLUMN `donoUid` TEXT NOT NULL DEFAULT ''")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_inspecao_donoUid` ON `inspecao` (`donoUid`)")
            }
        }

        // v4 -> v5: rascunho de inspeção.
        // Resumo, declaração, assinaturas e pessoas, atrelados à inspeção.
        private val MIGRACAO_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // inspecaoId is both the primary key and the foreign key, so each inspection has
                // at most one draft, and deleting the inspection deletes its draft.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `rascunho` (" +
                        "`inspecaoId` INTEGER NOT NULL, " +
                        "`resumo` TEXT NOT NULL, " +
                        "`declarou` INTEGER NOT NULL, " +
                        "`assinaturaJson` TEXT NOT NULL, " +
                        "`pessoasJson` TEXT NOT NULL, " +
                        "`atualizadoEm` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`inspecaoId`), " +
                        "FOREIGN KEY(`inspecaoId`) REFERENCES `inspecao`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE" +
                        ")",
                )
            }
        }

        // v5 -> v6: coluna [correcao] na inspeção.
        private val MIGRACAO_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable with no default, so existing rows read it as NULL.
                db.execSQL("ALTER TABLE `inspecao` ADD COLUMN `correcao` TEXT")
            }
        }

        // v6 -> v7: número da viagem/manifesto, salvo na inspeção.
        private val MIGRACAO_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // As in the v3 to v4 step, the empty-string default is what lets a NOT NULL column
                // be added to existing rows.
                db.execSQL("ALTER TABLE `inspecao` ADD COLUMN `numeroViagem` TEXT NOT NULL DEFAULT ''")
            }
        }

        // v7 -> v8: id/caminho da foto no servidor.
        private val MIGRACAO_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both columns are nullable, so photos saved before this step have neither value.
                db.execSQL("ALTER TABLE `foto` ADD COLUMN `idServidor` TEXT")
                db.execSQL("ALTER TABLE `foto` ADD COLUMN `caminhoServidor` TEXT")
            }
        }

        // v8 -> v9: [serverRevision] = versao da inspecao no servidor.
        internal val MIGRACAO_8_9: Migration = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `inspecao` ADD COLUMN `serverRevision` INTEGER")
            }
        }

        // v9 -> v10: viagem (grupoId).
        internal val MIGRACAO_9_10: Migration = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing inspections get NULL here; the index supports lookups by grupoId.
                db.execSQL("ALTER TABLE `inspecao` ADD COLUMN `grupoId` TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_inspecao_grupoId` ON `inspecao` (`grupoId`)")
            }
        }

        /**
         * Double-checked locking: the second null check inside synchronized stops two threads from
         * both building a database. Using applicationContext keeps the singleton from holding on
         * to a shorter-lived context. For example, a device stored at v6 runs the 6→7, 7→8, 8→9
         * and 9→10 steps in that order.
         */
        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext, AppDatabase::class.java, "techinspecao.db",
                )
                    // Da v1 não há migração: o banco é recriado vazio.
                    .fallbackToDestructiveMigrationFrom(1)
                    .addMigrations(MIGRACAO_2_3, MIGRACAO_3_4, MIGRACAO_4_5, MIGRACAO_5_6, MIGRACAO_6_7, MIGRACAO_7_8, MIGRACAO_8_9, MIGRACAO_9_10)
                    .build()
                    .also { instance = it }
            }
    }
}
