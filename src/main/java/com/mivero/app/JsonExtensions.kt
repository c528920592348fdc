package com.mivero.app

import org.json.JSONObject

/** Null for a missing key or a JSON null, where optString would give "" or "null". */
fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key)

/** Null for a missing key, a JSON null or a value that is no number. */
fun JSONObject.optNullableDouble(key: String): Double? =
    if (isNull(key)) null else optDouble(key).takeUnless { it.isNaN() }
