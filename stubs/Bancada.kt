package com.obrarel.techinspecao.stubs

import com.obrarel.techinspecao.data.remote.Supabase
import java.io.File
import org.json.JSONObject

/**
 * Bancada de testes: a entrada única dos testes e do início do app para o que substitui o que não
 * se tem aqui. [iniciar] registra o substituto do AndroidKeyStore, liga (uma vez por JVM) o servidor
 * substituto de stubs/ e dá ao app o endereço e a chave anônima do back end por configuração
 * (Supabase.base e Supabase.anonKey); os outros endereços do código chegam ao mesmo servidor pelo
 * stubs/hosts. A bancada também faz o papel do aplicativo autenticador ([codigo]) e de outra
 * pessoa no servidor ([rpc]).
 */
object Bancada {
    const val BASE = "https://supabase.example"
    const val CHAVE_ANONIMA = "chave-anonima-da-bancada"

    // Pessoas da semente (stubs/dados.json).
    const val INSPETOR = "inspetor@obrarel.example" // autenticador já cadastrado
    const val SENHA_INSPETOR = "Inspecao#2026"
    const val NOVATO = "novato@obrarel.example" // ainda sem autenticador
    const val SENHA_NOVATO = "Novato#2026"
    const val COLEGA = "colega@obrarel.example" // outra pessoa, para o acesso à inspeção
    const val SENHA_COLEGA = "Colega#2026"

    /** Validade, em segundos, dos access tokens emitidos daqui em diante. */
    @Volatile var duracaoToken = 3600L

    private var servidor: ServidorSubstituto? = null

    /** O estado em memória do servidor (inspeções, objetos, chamados...), para os testes conferirem. */
    val estado: Estado get() = servidor!!.estado

    /**
     * Prepara tudo e recomeça o estado do servidor da semente; pode ser chamada em cada teste.
     */
    @Synchronized fun iniciar(): Bancada {
        AndroidKeyStoreSubstituto.registrar()
        val pasta = File(System.getProperty("user.dir"), "stubs")
        servidor?.reiniciar() ?: run { servidor = ServidorSubstituto.ligar(pasta) }
        duracaoToken = 3600L
        Supabase.base = BASE
        Supabase.anonKey = CHAVE_ANONIMA
        return this
    }

    /** O código atual do autenticador para um segredo base32 (o que o app mostra no cadastro). */
    fun codigo(segredo: String): String = Totp.codigo(segredo)

    /** O código atual do autenticador da pessoa (o último fator cadastrado, confirmado ou não). */
    fun codigoDe(email: String): String = synchronized(servidor!!) {
        val id = estado.usuarioPorEmail(email)!!.getString("id")
        codigo(estado.fatores.values.last { it.usuarioId == id }.segredo)
    }

    /**
     * Chama uma RPC como outra pessoa (com sessão aal2), por exemplo a colega que muda respostas
     * em outro aparelho; devolve o resultado ou lança a resposta de erro do servidor.
     */
    fun rpc(email: String, nome: String, args: JSONObject = JSONObject()): Any? = synchronized(servidor!!) {
        val u = estado.usuarioPorEmail(email)!!
        val sessao = Estado.SessaoServidor(Estado.novoId(), u, "aal2")
        try {
            PostgrestSubstituto.rpc(estado, GoTrueSubstituto.Chamador(sessao, "aal2"), nome, args)
        } catch (f: Falha) {
            throw IllegalStateException("${f.resposta.status}: ${String(f.resposta.corpo)}")
        }
    }
}
