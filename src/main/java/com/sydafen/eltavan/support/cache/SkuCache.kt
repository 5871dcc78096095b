package com.sydafen.eltavan.support.cache

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * Keeps each sku's original JSON in the app's SharedPreferences, keyed by its product id.
 */
class SkuCache private constructor(private val preferences: SharedPreferences) {

    /** The stored JSON of every given sku, in the given order, or null when any is missing. */
    fun load(skus: List<String>): List<String>? = skus.map { preferences.getString(it, null) ?: return null }

    fun save(originalJsons: List<String>) {
        val editor = preferences.edit()
        originalJsons.forEach { editor.putString(JSONObject(it).getString("productId"), it) }
        editor.apply()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = SkuCache(context.getSharedPreferences("sku_cache", Context.MODE_PRIVATE))
    }
}
