/*
 * Checks ApiClient against real HTTP. Most calls go to the server of the TestBackend rule, which
 * answers from its data file, while answering() swaps in a local HttpServer with one fixed reply
 * to reach shapes that server never sends. The tests cover parsing for each call, fallbacks for
 * missing fields and lists, and how error responses become ApiException with their message and
 * errorType. Robolectric supplies android.util.Base64 and org.json on the JVM.
 */
package com.mivero.app

import android.util.Base64
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule
    val backend = TestBackend()
    /**
     * Holds the servers started by answering(); all of them are stopped after each test so their
     * ports are freed.
     */
    private val fixed = mutableListOf<HttpServer>()

    @After
    fun stopFixed() = fixed.forEach { it.stop(0) }

    /** A server that gives every request the same answer, for shapes the stand-in does not send. */
    private fun answering(code: Int, body: String) {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            // In this HttpServer API, -1 means no body and 0 means chunked, so an empty body has
            // to send -1.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        fixed += server
        // Points ApiClient at this server for the rest of the test, and the root context also
        // matches the /api path.
        ApiClient.baseUrl = "http://127.0.0.1:${server.address.port}/api"
    }

    /**
     * fail() is declared to return normally, so the throw gives the try branch type Nothing;
     * neither AssertionError is an ApiException, so both escape the catch and fail the test.
     */
    private fun apiError(call: suspend () -> Unit): ApiException = try {
        runBlocking { call() }
        fail("no ApiException")
        throw AssertionError()
    } catch (e: ApiException) {
        e
    }

    /**
     * Reads the data file again on every access, so the mints always come from the data the server
     * answers from.
     */
    private val tokens get() = JSONObject(backend.dataFile.readText()).getJSONArray("tokens")
    private fun mint(index: Int) = tokens.getJSONObject(index).getString("tokenAddress")

    @Test
    fun callsParseTheStandInsAnswers() = runBlocking {
        val profiles = ApiClient.getProfiles(limit = 2)
        assertEquals(listOf("GLOW", "TIDE"), profiles.items.map { it.symbol })
        assertFalse(profiles.stale)
        assertEquals(0.004213, profiles.items[0].priceUsd)
        val moss = ApiClient.getProfileDetail(mint(2))
        assertNull(moss.poolAddress)
        assertEquals("https://mossback.example", moss.links.single().url)
        // A partial lower-case query still finds the token.
        assertEquals(listOf("TIDE"), ApiClient.search("tidew").map { it.symbol })
        val quote = ApiClient.getSwapQuote(mint(0), "buy", 0.5)
        assertTrue(quote.outputAmount > 0 && quote.priceImpactPct > 0)
        assertTrue(quote.routeLabel.startsWith("Stand-in pool · "))
        val wallet = JSONObject(backend.dataFile.readText()).getJSONObject("wallets").keys().next()
        val prepared = ApiClient.prepareSwap("sell", mint(0), 1000.0, wallet)
        // Only checks that the decoded transaction bytes contain the wallet address.
        assertTrue(String(Base64.decode(prepared.transaction, Base64.DEFAULT)).contains(wallet))
        assertEquals(152000.0, ApiClient.getWalletBalance(wallet, mint(0)).tokenBalance, 0.0)
        // An unknown wallet gets zero balances rather than an error.
        assertEquals(WalletBalance(0.0, 0.0), ApiClient.getWalletBalance("nobody", mint(0)))
    }

    @Test
    fun rootShapesAndMissingItemsFallBack() = runBlocking {
        // One body serves every call: it has no item lists at all, and its second route step has
        // no bps.
        answering(200, """{"sol": 1.5, "outputAmount": 7, "routePlan": [{"label": "A", "bps": 12.7}, {"label": "A"}]}""")
        assertEquals(1.5, ApiClient.getWalletBalance("w", "m").sol, 0.0)
        // Only the first step's label shows, and 12.7 bps is cut to 12 rather than rounded to 13.
        assertEquals("A · 12 bps", ApiClient.getSwapQuote("m", "sell", 1.0).routeLabel)
        // Missing lists give empty results rather than errors.
        assertTrue(ApiClient.getProfiles().items.isEmpty())
        assertTrue(ApiClient.search("x").isEmpty())
    }

    @Test
    fun errorsBecomeApiExceptions() {
        val unknown = apiError { ApiClient.getProfileDetail("nope") }
        assertEquals("Token not found: nope" to "TOKEN_NOT_FOUND", unknown.message to unknown.errorType)
        val badAmount = apiError { ApiClient.getSwapQuote(mint(0), "buy", -1.0) }
        assertEquals("INVALID_AMOUNT", badAmount.errorType)
        // The message starts with the HTTP status.
        assertTrue(badAmount.message!!.startsWith("API error 400"))
        answering(500, "oops")
        // A non-JSON 500 body still gives an ApiException, with errorType null.
        assertNull(apiError { ApiClient.getProfiles() }.errorType)
    }
}
