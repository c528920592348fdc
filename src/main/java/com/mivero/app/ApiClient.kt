/*
 * Wraps backend endpoints as suspend functions that run on Dispatchers.IO, build request paths
 * with URL-encoded parameters, and map the JSON replies into result objects. Every public call
 * goes through getJson or postJson into request, which prefixes baseUrl, reads the reply body and
 * throws ApiException on a non-2xx status or an explicit success of false. Missing arrays and
 * objects fall back to empty JSON, so an absent field yields its default value rather than an
 * exception. baseUrl is the only mutable state, and @Volatile makes a new value visible to
 * requests running on IO threads.
 */
package com.mivero.app

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the MiveRo backend, built on HttpURLConnection.
 */
object ApiClient {

    /** The backend's root; runs and tests point it at a local stand-in. */
    @Volatile
    var baseUrl: String = "https://api.service.example/api"

    /**
     * filter is URL-encoded but limit, being an Int, is inserted as is; a reply without items
     * gives an empty list, and stale defaults to false.
     */
    suspend fun getProfiles(limit: Int = 30, filter: String = "all"): ProfilesResponse = withContext(Dispatchers.IO) {
        val json = getJson("/profiles?limit=$limit&filter=${URLEncoder.encode(filter, "UTF-8")}")
        val arr = json.optJSONArray("items") ?: JSONArray()
        ProfilesResponse(
            items = (0 until arr.length()).map { parseProfile(arr.getJSONObject(it)) },
            updatedAt = json.optString("updatedAt"),
            stale = json.optBoolean("stale", false)
        )
    }

    /**
     * The mint is encoded as a path segment; when the reply has no item object, parseProfile gets
     * an empty object, so every profile field takes its default, such as symbol "???" and
     * riskLabel "medium".
     */
    suspend fun getProfileDetail(mint: String): TokenProfileDetail = withContext(Dispatchers.IO) {
        val data = getJson("/profiles/${URLEncoder.encode(mint, "UTF-8")}").optJSONObject("item") ?: JSONObject()
        val linksArr = data.optJSONArray("links") ?: JSONArray()
        val profile = parseProfile(data)
        TokenProfileDetail(
            profile = profile,
            links = (0 until linksArr.length()).map { i ->
                val o = linksArr.getJSONObject(i)
                ProfileLink(label = o.optNullableString("label"), type = o.optNullableString("type"), url = o.optString("url"))
            },
            poolAddress = data.optNullableString("poolAddress")
        )
    }

    /**
     * URLEncoder uses form encoding, so a query of "a b" is sent as q=a+b.
     */
    suspend fun search(query: String, limit: Int = 20): List<SearchItem> = withContext(Dispatchers.IO) {
        val q = URLEncoder.encode(query, "UTF-8")
        val arr = getJson("/search?q=$q&limit=$limit").optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SearchItem(
                tokenAddress = o.optString("tokenAddress"),
                symbol = o.optString("symbol", "???"),
                name = o.optNullableString("name"),
                icon = o.optNullableString("icon"),
                priceUsd = o.optNullableDouble("priceUsd"),
                priceChange24hPct = o.optNullableDouble("priceChange24hPct"),
                marketCapUsd = o.optNullableDouble("marketCapUsd"),
                volume24hUsd = o.optNullableDouble("volume24hUsd"),
                sourceType = o.optNullableString("sourceType"),
                sourceUrl = o.optNullableString("sourceUrl")
            )
        }
    }

    /**
     * type is inserted unencoded and amount uses Double's string form, so 1.5 is sent as
     * amount=1.5 while 0.0001 becomes amount=1.0E-4.
     */
    suspend fun getSwapQuote(tokenMint: String, type: String, amount: Double): QuoteData = withContext(Dispatchers.IO) {
        val raw = getJson("/swap/quote?tokenMint=${URLEncoder.encode(tokenMint, "UTF-8")}&type=$type&amount=$amount")
        // The quote may sit under data or at the top level of the reply; both shapes are read the
        // same way, and type falls back to the requested one.
        val data = raw.optJSONObject("data") ?: raw
        val route = data.optJSONArray("routePlan") ?: JSONArray()
        QuoteData(
            type = data.optString("type", type),
            inputMint = data.optString("inputMint"),
            outputMint = data.optString("outputMint"),
            inputAmount = data.optDouble("inputAmount", 0.0),
            outputAmount = data.optDouble("outputAmount", 0.0),
            priceImpactPct = data.parseDouble("priceImpactPct") ?: 0.0,
            routePlan = (0 until route.length()).map { i ->
                val o = route.getJSONObject(i)
                // bps and usdValue go through parseDouble, so a numeric string such as "12.5" is
                // accepted, while percent only reads numbers and defaults to 0.0.
                RouteStep(
                    percent = o.optDouble("percent", 0.0),
                    label = o.optString("label").takeIf { it.isNotBlank() },
                    bps = o.parseDouble("bps"),
                    usdValue = o.parseDouble("usdValue")
                )
            }
        )
    }

    suspend fun prepareSwap(type: String, tokenMint: String, amount: Double, walletAddress: String): SwapPreparation = withContext(Dispatchers.IO) {
        // Only the exact string "buy" selects the buy endpoint; any other value, "BUY" included,
        // goes to the sell endpoint.
        val endpoint = if (type == "buy") "/swap/prepare-buy" else "/swap/prepare-sell"
        val body = JSONObject().put("tokenMint", tokenMint).put("amount", amount).put("walletAddress", walletAddress)
        // Unlike the quote call, only the data object is read; without it transaction is an empty
        // string and the optional fields are null.
        val data = postJson(endpoint, body).optJSONObject("data") ?: JSONObject()
        SwapPreparation(
            transaction = data.optString("transaction"),
            recentBlockhash = data.optString("recentBlockhash").takeIf { it.isNotBlank() },
            inputAmount = data.optNullableDouble("inputAmount"),
            expectedOutput = data.optNullableDouble("expectedOutput"),
            inputMint = data.optString("inputMint").takeIf { it.isNotBlank() },
            outputMint = data.optString("outputMint").takeIf { it.isNotBlank() }
        )
    }

    suspend fun getWalletBalance(walletAddress: String, tokenMint: String): WalletBalance = withContext(Dispatchers.IO) {
        val json = getJson("/wallet/balance?walletAddress=${URLEncoder.encode(walletAddress, "UTF-8")}&tokenMint=${URLEncoder.encode(tokenMint, "UTF-8")}")
        val data = json.optJSONObject("data") ?: json
        val tokens = data.optJSONArray("tokens") ?: JSONArray()
        var tokenBalance = 0.0
        // Takes the first token whose mintAddress equals tokenMint exactly; with no match the
        // balance stays 0.0, so a missing token reads the same as an empty one.
        for (i in 0 until tokens.length()) {
            val t = tokens.getJSONObject(i)
            if (t.optString("mintAddress") == tokenMint) {
                tokenBalance = t.optDouble("uiAmount", 0.0)
                break
            }
        }
        WalletBalance(sol = data.optDouble("sol", 0.0), tokenBalance = tokenBalance)
    }

    /**
     * Shared by the list and detail calls, so a default changed here changes both results.
     */
    private fun parseProfile(o: JSONObject) = TokenProfile(
        tokenAddress = o.optString("tokenAddress"),
        symbol = o.optString("symbol", "???"),
        name = o.optNullableString("name"),
        icon = o.optNullableString("icon"),
        header = o.optNullableString("header"),
        whyNow = o.optString("whyNow"),
        sourceType = o.optString("sourceType", "other"),
        sourceTitle = o.optNullableString("sourceTitle"),
        sourceUrl = o.optNullableString("sourceUrl"),
        descriptionSanitized = o.optNullableString("descriptionSanitized"),
        priceUsd = o.optNullableDouble("priceUsd"),
        priceChange24hPct = o.optNullableDouble("priceChange24hPct"),
        marketCapUsd = o.optNullableDouble("marketCapUsd"),
        liquidityUsd = o.optNullableDouble("liquidityUsd"),
        volume24hUsd = o.optNullableDouble("volume24hUsd"),
        ageHours = o.optNullableDouble("ageHours"),
        drawdown24hPct = o.optNullableDouble("drawdown24hPct"),
        riskLabel = o.optString("riskLabel", "medium"),
        updatedAt = o.optString("updatedAt")
    )

    private fun getJson(endpoint: String): JSONObject = request(endpoint, "GET", null)
    private fun postJson(endpoint: String, body: JSONObject): JSONObject = request(endpoint, "POST", body)

    /**
     * Connect timeout is 15 seconds and read timeout 30 seconds.
     */
    private fun request(endpoint: String, method: String, body: JSONObject?): JSONObject {
        val url = "$baseUrl$endpoint"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        if (body != null) {
            conn.doOutput = true
            // Writing the body must come before responseCode, which sends the request and reads
            // the status.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = conn.responseCode
        // errorStream may be null, in which case text falls back to an empty string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
        Log.d("MiveRo", "HTTP $method $url -> $code len=${text.length}")
        if (code !in 200..299) {
            // The error body may carry an errorType; it is optional and may not be JSON at all.
            val errorType = runCatching { JSONObject(text).optString("errorType").takeIf { it.isNotBlank() } }.getOrNull()
            // errorType stays null when the error body is empty, not JSON or lacks the field.
            throw ApiException("API error $code at $url", errorType)
        }
        // An empty 2xx body returns an empty object, so callers fall back to their defaults.
        if (text.isBlank()) return JSONObject()
        // A 2xx body that is not valid JSON makes this constructor throw JSONException instead of
        // ApiException.
        val json = JSONObject(text)
        // A missing success field counts as true; only an explicit false throws, with the message
        // defaulting to "Request failed".
        if (!json.optBoolean("success", true)) {
            throw ApiException(json.optString("message").ifBlank { "Request failed" }, json.optString("errorType").takeIf { it.isNotBlank() })
        }
        return json
    }

    /** Reads a number or numeric string; null when missing, JSON null or not a number. */
    private fun JSONObject.parseDouble(key: String): Double? {
        // isNull is true both for a missing key and for JSON null.
        if (isNull(key)) return null
        return when (val value = opt(key)) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }
    }
}
