/*
 * Persists the font scale in a preferences DataStore named "settings". getFontScale emits the
 * stored value as a Flow and falls back to 1 when nothing is saved.
 */
package com.obberex.mathapp.utils

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val Context.dataStore by preferencesDataStore(name = "settings")

object FontSizeStore {
    private val FONT_SCALE_KEY = floatPreferencesKey("font_scale")

    fun getFontScale(context: Context): Flow<Float> {
        return context.dataStore.data.map { preferences ->
            preferences[FONT_SCALE_KEY] ?: 1f
        }
    }

    // Suspends until the edit is committed, after which collectors of getFontScale receive the new
    // scale.
    suspend fun setFontScale(context: Context, scale: Float) {
        context.dataStore.edit { preferences ->
            preferences[FONT_SCALE_KEY] = scale
        }
    }
}
