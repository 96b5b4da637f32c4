package com.obrarel.techinspecao

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.obrarel.techinspecao.data.auth.AuthApiService
import com.obrarel.techinspecao.data.local.AppDatabase
import com.obrarel.techinspecao.data.repository.InspecaoRepository
import com.obrarel.techinspecao.data.sessao.Inatividade
import com.obrarel.techinspecao.ui.navigation.AppNavHost
import com.obrarel.techinspecao.ui.theme.TemaTechInspecao

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val repository = InspecaoRepository(applicationContext, AppDatabase.get(applicationContext))
        // Quem ficou 20 minutos sem usar o app sai da sessão, e a abertura mostra o aviso.
        val sessaoEncerrada = AuthApiService.logado(this) && Inatividade.venceu(this)
        if (sessaoEncerrada) AuthApiService.signOut(this)
        setContent {
            TemaTechInspecao {
                AppNavHost(repository, sessaoEncerrada)
            }
        }
    }

    // Cada toque ou tecla conta como uso, para a inatividade.
    override fun onUserInteraction() {
        super.onUserInteraction()
        Inatividade.registrar(this)
    }
}
