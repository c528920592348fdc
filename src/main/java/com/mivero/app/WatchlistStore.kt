/*
 * Persists the user's token watchlist as one JSON array string in a private SharedPreferences
 * file. Every public operation reloads the full list, edits it in memory and writes the whole
 * array back through save, so no list is kept between calls. Entries are matched by tokenAddress,
 * and new ones go to the front, so the list reads newest first.
 */
package com.mivero.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class WatchlistStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("watchlist", Context.MODE_PRIVATE)

    /**
     * Rebuilds entries from the stored string. It returns an empty list when nothing has been
     * saved, or when parsing throws for any element, so one malformed item empties the whole
     * result.
     */
    fun load(): List<WatchlistEntry> {
        val raw = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // When the symbol or riskLabel key is absent, it falls back to "???" or "medium".
                WatchlistEntry(
                    tokenAddress = item.optString("tokenAddress"),
                    symbol = item.optString("symbol", "???"),
                    name = item.optNullableString("name"),
                    icon = item.optNullableString("icon"),
                    priceUsd = item.optNullableDouble("priceUsd"),
                    priceChange24hPct = item.optNullableDouble("priceChange24hPct"),
                    marketCapUsd = item.optNullableDouble("marketCapUsd"),
                    volume24hUsd = item.optNullableDouble("volume24hUsd"),
                    ageHours = item.optNullableDouble("ageHours"),
                    riskLabel = item.optString("riskLabel", "medium"),
                    updatedAt = item.optString("updatedAt")
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Parses the whole stored array on every call.
     */
    fun isSaved(tokenAddress: String): Boolean = load().any { it.tokenAddress == tokenAddress }

    /**
     * Returns false with null after removing the token, or true with the new entry after inserting
     * it at index 0. Only the first entry with a matching address is removed.
     */
    fun toggle(profile: TokenProfile): Pair<Boolean, WatchlistEntry?> {
        val current = load().toMutableList()
        val index = current.indexOfFirst { it.tokenAddress == profile.tokenAddress }
        return if (index >= 0) {
            current.removeAt(index)
            save(current)
            false to null
        } else {
            val entry = profile.toWatchlistEntry()
            current.add(0, entry)
            save(current)
            true to entry
        }
    }

    /**
     * Unlike toggle, this drops every entry with this address, not just the first.
     */
    fun remove(tokenAddress: String) {
        val current = load().filterNot { it.tokenAddress == tokenAddress }
        save(current)
    }

    /**
     * Replaces a matching entry in place, keeping its position, or prepends the entry when its
     * address is not yet saved.
     */
    fun update(entry: WatchlistEntry) {
        val current = load().toMutableList()
        val index = current.indexOfFirst { it.tokenAddress == entry.tokenAddress }
        if (index >= 0) {
            current[index] = entry
        } else {
            current.add(0, entry)
        }
        save(current)
    }

    /**
     * Null fields are written as JSONObject.NULL, so each key is stored explicitly under the same
     * names that load reads.
     */
    private fun save(entries: List<WatchlistEntry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("tokenAddress", entry.tokenAddress)
                    .put("symbol", entry.symbol)
                    .put("name", entry.name ?: JSONObject.NULL)
                    .put("icon", entry.icon ?: JSONObject.NULL)
                    .put("priceUsd", entry.priceUsd ?: JSONObject.NULL)
                    .put("priceChange24hPct", entry.priceChange24hPct ?: JSONObject.NULL)
                    .put("marketCapUsd", entry.marketCapUsd ?: JSONObject.NULL)
                    .put("volume24hUsd", entry.volume24hUsd ?: JSONObject.NULL)
                    .put("ageHours", entry.ageHours ?: JSONObject.NULL)
                    .put("riskLabel", entry.riskLabel)
                    .put("updatedAt", entry.updatedAt)
            )
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so an
        // immediately following load sees the new list.
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply()
    }

    private companion object {
        const val KEY_ITEMS = "watchlist_items"
    }
}

/**
 * Copies the profile field by field. toggle uses it to build the entry it inserts.
 */
fun TokenProfile.toWatchlistEntry(): WatchlistEntry =
    WatchlistEntry(
        tokenAddress = tokenAddress,
        symbol = symbol,
        name = name,
        icon = icon,
        priceUsd = priceUsd,
        priceChange24hPct = priceChange24hPct,
        marketCapUsd = marketCapUsd,
        volume24hUsd = volume24hUsd,
        ageHours = ageHours,
        riskLabel = riskLabel,
        updatedAt = updatedAt
    )
