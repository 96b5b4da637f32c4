package com.obrarel.techinspecao.stubs

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Substituto do servidor de atualização do app: o manifesto inspecao.update.json (nos dois
 * endereços que o app usa: https://storage.example/app-android/... e
 * https://app-updates.example/storage/v1/object/public/app-android/...), calculado do APK guardado
 * em stubs/publico/app-android/ (o SHA-256 dele) e da versão em stubs/dados.json, com o apkUrl no
 * mesmo host do pedido. O APK em si sai pela leitura pública do StorageSubstituto.
 */
internal object AtualizacaoSubstituta {
    fun manifesto(e: Estado, p: Pedido): Resposta {
        val apk = File(e.pasta, "publico/app-android/Obrarel-Ops-Inspecao.apk")
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val versao = e.semente.getJSONObject("update")
        return json(200, JSONObject()
            .put("packageName", "com.obrarel.techinspecao")
            .put("versionCode", versao.getInt("versionCode"))
            .put("versionName", versao.getString("versionName"))
            .put("apkUrl", "https://${p.host}/storage/v1/object/public/app-android/Obrarel-Ops-Inspecao.apk")
            .put("sha256", sha)
            .put("required", versao.getBoolean("required"))
            .put("releaseNotes", versao.getString("releaseNotes")))
    }
}
