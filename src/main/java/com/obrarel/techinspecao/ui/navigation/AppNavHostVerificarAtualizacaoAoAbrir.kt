package com.obrarel.techinspecao.ui.navigation

import android.content.Context
import com.obrarel.techinspecao.data.atualizacao.AtualizacaoApp
import com.obrarel.techinspecao.data.atualizacao.AtualizacaoDisponivel

/**
 * Verifica se há uma atualização do app disponível ao abrir.
 */
private suspend fun appNavHostVerificarAtualizacaoAoAbrir(context: Context): AtualizacaoDisponivel? =
    AtualizacaoApp.verificar(
        context = context,
        urlJson = "https://app-updates.example/storage/v1/object/public/app-android/inspecao.update.json",
        packageNameInstalado = context.packageName,
        versionCodeInstalado = 7
    )
