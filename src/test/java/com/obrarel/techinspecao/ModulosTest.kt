package com.obrarel.techinspecao

import org.junit.Test

class ModulosTest : AppTeste() {
    // Acesso conferido no servidor, atualização com o resumo e o cartão que abre a Inspeção.
    @Test fun centralAtualizaEAbreInspecao() {
        entrar()
        abrirApp()
        esperar("Módulos")
        esperar("Planos, inspeções e evidências em campo.")
        clicar("Atualizar Central e módulos")
        esperar("Concluído: dados do módulo Inspeção atualizados; versão 1.2.0 disponível para instalar.")
        // A versão nova aparece na hora, mesmo adiada; fica para depois.
        clicar("Agora não")
        clicar("Inspeção")
        esperar("Visão geral")
        esperar("2 checklist(s) publicados, 2 bem(ns)", parcial = true)
    }
}
