/*
 * Exception carrying a nullable code and an integer status besides its message.
 */
package com.obrarel.techinspecao.data.remote

class ApiException(message: String, val code: String?, val status: Int) : Exception(message)
