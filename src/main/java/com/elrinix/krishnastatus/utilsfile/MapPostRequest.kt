/*
 * Volley reads getParams to form-encode the body and parses the reply on its worker thread in
 * parseNetworkResponse. It then hands the resulting JSONObject to deliverResponse, which calls the
 * listener.
 */
package com.elrinix.krishnastatus.utilsfile

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

import org.json.JSONException
import org.json.JSONObject

import java.nio.charset.Charset

// A POST of form fields whose answer is a JSON object.
class MapPostRequest(
    method: Int,
    url: String,
    private val params: Map<String, String>,
    private val listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : Request<JSONObject>(method, url, errorListener) {

    override fun getParams(): Map<String, String> = params

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        return try {
            // The charset is the one named in the Content-Type header, or UTF-8 when the header
            // names none.
            val charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))
            Response.success(JSONObject(String(response.data, charset)), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: JSONException) {
            Response.error(ParseError(e))
        }
    }

    override fun deliverResponse(response: JSONObject) {
        listener.onResponse(response)
    }
}
