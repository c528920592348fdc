// Stand-in for the app's backend (which cannot be had here), for the tests and the start example.
// Every answer is computed from a JSON data file that is re-read on each request, so a run can change the data
// while the app runs. Data file: {"solPriceUsd": n, "tokens": [{profile fields, "links": [...], "poolAddress"}],
// "wallets": {"<address>": {"sol": n, "tokens": {"<mint>": n}}}}.
// Only org.json calls shared by Android's version (the tests', whose JSONException is checked) and the reference one.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {
    static final String SOL_MINT = "So11111111111111111111111111111111111111112";
    static final String[] PROFILE_FIELDS = {"tokenAddress", "symbol", "name", "icon", "header", "whyNow", "sourceType",
        "sourceTitle", "sourceUrl", "descriptionSanitized", "priceUsd", "priceChange24hPct", "marketCapUsd",
        "liquidityUsd", "volume24hUsd", "ageHours", "drawdown24hPct", "riskLabel"};
    static final String[] SEARCH_FIELDS = {"tokenAddress", "symbol", "name", "icon", "priceUsd", "priceChange24hPct",
        "marketCapUsd", "volume24hUsd", "sourceType", "sourceUrl"};
    static final long STALE_AFTER_MS = 10 * 60 * 1000;

    private final File dataFile;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public BackendStub(File dataFile) {
        this.dataFile = dataFile;
    }

    public BackendStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer to send: HTTP status and body; a JSONObject body is sent as JSON, anything else as plain text. */
    private record Reply(int status, Object body) {}

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Exception e) {
            reply = new Reply(500, "Stand-in error: " + e);
        }
        boolean json = reply.body instanceof JSONObject;
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getRawPath();
        String call = ex.getRequestMethod() + " " + path;
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JSONObject data = new JSONObject(Files.readString(dataFile.toPath()));
        if (call.equals("GET /api/profiles")) return profiles(data, Integer.parseInt(q.getOrDefault("limit", "30")));
        if (call.startsWith("GET /api/profiles/") && path.indexOf('/', 14) < 0) {
            String mint = decode(path.substring(14));
            JSONObject token = token(data, mint);
            if (token == null) return notFound(mint);
            JSONObject item = pick(token, PROFILE_FIELDS).put("updatedAt", updatedAt())
                .put("links", token.has("links") ? token.get("links") : new JSONArray())
                .put("poolAddress", token.has("poolAddress") ? token.get("poolAddress") : JSONObject.NULL);
            return ok("item", item);
        }
        if (call.equals("GET /api/search")) return search(data, q.getOrDefault("q", ""), Integer.parseInt(q.getOrDefault("limit", "20")));
        if (call.equals("GET /api/swap/quote")) return swap(data, q.get("tokenMint"), "buy".equals(q.get("type")), q.get("amount"), null);
        if (call.equals("POST /api/swap/prepare-buy") || call.equals("POST /api/swap/prepare-sell")) {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return swap(data, body.optString("tokenMint"), path.endsWith("buy"), String.valueOf(body.opt("amount")), body);
        }
        if (call.equals("GET /api/wallet/balance")) {
            // An unknown wallet holds nothing.
            JSONObject wallet = child(child(data, "wallets"), q.getOrDefault("walletAddress", ""));
            JSONObject held = child(wallet, "tokens");
            JSONArray tokens = new JSONArray();
            for (Iterator<String> it = held.keys(); it.hasNext(); ) {
                String mint = it.next();
                tokens.put(new JSONObject().put("mintAddress", mint).put("uiAmount", held.getDouble(mint)));
            }
            return ok("data", new JSONObject().put("sol", wallet.optDouble("sol", 0.0)).put("tokens", tokens));
        }
        return new Reply(404, "Not found: " + call);
    }

    private Reply profiles(JSONObject data, int limit) throws JSONException {
        JSONArray tokens = data.getJSONArray("tokens");
        JSONArray items = new JSONArray();
        for (int i = 0; i < Math.min(limit, tokens.length()); i++) {
            items.put(pick(tokens.getJSONObject(i), PROFILE_FIELDS).put("updatedAt", updatedAt()));
        }
        boolean stale = System.currentTimeMillis() - dataFile.lastModified() > STALE_AFTER_MS;
        return new Reply(200, new JSONObject().put("success", true).put("items", items)
            .put("updatedAt", updatedAt()).put("stale", stale));
    }

    private Reply search(JSONObject data, String text, int limit) throws JSONException {
        String needle = text.toLowerCase();
        JSONArray tokens = data.getJSONArray("tokens");
        JSONArray items = new JSONArray();
        for (int i = 0; i < tokens.length() && items.length() < limit; i++) {
            JSONObject t = tokens.getJSONObject(i);
            String hay = (t.optString("symbol") + "\n" + t.optString("name") + "\n" + t.optString("tokenAddress")).toLowerCase();
            if (hay.contains(needle)) items.put(pick(t, SEARCH_FIELDS));
        }
        return ok("items", items);
    }

    /** Quote (request == null) or prepared transaction for a buy (spends SOL) or sell (spends tokens). */
    private Reply swap(JSONObject data, String mint, boolean buy, String amountText, JSONObject request) throws JSONException {
        double amount;
        try {
            amount = Double.parseDouble(amountText);
        } catch (NullPointerException | NumberFormatException e) {
            amount = Double.NaN;
        }
        if (!(amount > 0 && amount < Double.POSITIVE_INFINITY)) {
            return new Reply(400, new JSONObject().put("success", false)
                .put("message", "Amount must be a positive number: " + amountText).put("errorType", "INVALID_AMOUNT"));
        }
        JSONObject token = token(data, mint);
        if (token == null) return notFound(mint);
        double solPrice = data.getDouble("solPriceUsd");
        double tokenPrice = token.getDouble("priceUsd");
        double usd = amount * (buy ? solPrice : tokenPrice);
        // Impact grows with the trade's size against the pool: half the pool's depth costs a third.
        double impactPct = 100 * usd / (token.optDouble("liquidityUsd", 0.0) + usd);
        double output = usd / (buy ? tokenPrice : solPrice) * (1 - impactPct / 100);
        String inputMint = buy ? SOL_MINT : mint;
        String outputMint = buy ? mint : SOL_MINT;
        if (request == null) {
            JSONObject step = new JSONObject().put("percent", 100).put("label", "Stand-in pool")
                .put("bps", impactPct * 100).put("usdValue", usd);
            return ok("data", new JSONObject().put("type", buy ? "buy" : "sell").put("inputMint", inputMint)
                .put("outputMint", outputMint).put("inputAmount", amount).put("outputAmount", output)
                .put("priceImpactPct", impactPct).put("routePlan", new JSONArray().put(step)));
        }
        byte[] hash = new byte[32];
        random.nextBytes(hash);
        String blockhash = HexFormat.of().formatHex(hash);
        String transaction = new JSONObject(request.toString()).put("type", buy ? "buy" : "sell")
            .put("recentBlockhash", blockhash).toString();
        return ok("data", new JSONObject()
            .put("transaction", Base64.getEncoder().encodeToString(transaction.getBytes(StandardCharsets.UTF_8)))
            .put("recentBlockhash", blockhash).put("inputAmount", amount).put("expectedOutput", output)
            .put("inputMint", inputMint).put("outputMint", outputMint));
    }

    private static Reply ok(String key, Object value) throws JSONException {
        return new Reply(200, new JSONObject().put("success", true).put(key, value));
    }

    // ApiClient shows the message only for a 2xx answer, so "not found" is a 200 with success false.
    private static Reply notFound(String mint) throws JSONException {
        return new Reply(200, new JSONObject().put("success", false)
            .put("message", "Token not found: " + mint).put("errorType", "TOKEN_NOT_FOUND"));
    }

    private static JSONObject token(JSONObject data, String mint) throws JSONException {
        JSONArray tokens = data.getJSONArray("tokens");
        for (int i = 0; i < tokens.length(); i++) {
            if (tokens.getJSONObject(i).optString("tokenAddress").equals(mint)) return tokens.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject child(JSONObject parent, String key) {
        JSONObject c = parent.optJSONObject(key);
        return c == null ? new JSONObject() : c;
    }

    private static JSONObject pick(JSONObject from, String[] keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : keys) if (from.has(k)) out.put(k, from.get(k));
        return out;
    }

    private String updatedAt() {
        return Instant.ofEpochMilli(dataFile.lastModified()).toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
