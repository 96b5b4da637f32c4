package com.obrarel.techinspecao.ui.screens

import android.content.Context
import com.obrarel.techinspecao.data.remote.Marca
import com.obrarel.techinspecao.data.remote.MarcaEmpresa

// Atualiza a marca da empresa.

internal fun atualizarMarca(context: Context): Marca = MarcaEmpresa.atualizar(context)
