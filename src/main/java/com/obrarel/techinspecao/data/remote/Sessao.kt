package com.obrarel.techinspecao.data.remote

/**
 * Groups access and refresh tokens with venceEm, userId, email and nivel.
 */
data class Sessao(
    val accessToken: String,
    val refreshToken: String,
    val venceEm: Long,
    val userId: String,
    val email: String,
    val nivel: String
)
