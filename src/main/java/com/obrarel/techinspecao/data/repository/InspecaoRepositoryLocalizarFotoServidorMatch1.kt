package com.obrarel.techinspecao.data.repository

import org.json.JSONArray
import org.json.JSONObject

private class InspecaoRepositoryLocalizarFotoServidorMatch1(private val items: JSONArray) : Function1<Int, JSONObject> {
    override operator fun invoke(it: Int): JSONObject {
            // Throws JSONException when the index is out of range or the element is not an object.
            return items.getJSONObject(it)
        }
}
