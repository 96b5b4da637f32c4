package com.obrarel.techinspecao.data.atualizacao

/** Uma versão mais nova do app. */
data class AtualizacaoDisponivel(
    val versionCode: Int,
    val versionName: String,
    /** Endereço do APK. */
    val apkUrl: String,
    /** SHA-256 esperada do APK. */
    val sha256: String,
    val obrigatoria: Boolean,
    val notas: String,
)
