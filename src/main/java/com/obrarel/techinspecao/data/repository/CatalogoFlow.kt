package com.obrarel.techinspecao.data.repository

import com.obrarel.techinspecao.data.local.entity.CacheEntity
import com.obrarel.techinspecao.domain.Catalogo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CatalogoFlow(
    private val upstream: Flow<CacheEntity?>,
    private val repository: InspecaoRepository,
) : Flow<Catalogo?> {
    override suspend fun collect(collector: FlowCollector<Catalogo?>) {
        // Each collection starts a new collection of the upstream flow, mapping every cache
        // emission to a catalog or null.
        upstream.collect(CatalogoCollector<Catalogo>(collector, repository))
    }
}
