/*
 * A brand name with an optional logo bitmap, which may be null.
 */
package com.obrarel.techinspecao.data.remote

import android.graphics.Bitmap

data class Marca(val nome: String, val logo: Bitmap?)
