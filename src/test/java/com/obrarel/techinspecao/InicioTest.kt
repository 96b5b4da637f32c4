/*
 * Checks that the app, opened without entrar(), shows the sign-in screen and its title.
 */
package com.obrarel.techinspecao

import org.junit.Test

class InicioTest : AppTeste() {
    @Test fun abreNaTelaDeEntrada() {
        abrirApp()
        esperar("Entrar")
        esperar("Obrarel Navegação")
    }
}
