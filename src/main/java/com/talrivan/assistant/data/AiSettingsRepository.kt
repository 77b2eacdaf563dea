/*
 * Persists the assistant's AI and overlay settings: most values go to the app's Preferences
 * DataStore, and the API key goes to a separate encrypted preferences file. Readers collect
 * settingsFlow, which turns each DataStore snapshot into an AiSettings with defaults for absent
 * keys. The API key is not part of that flow and is read on demand through getApiKey. Each suspend
 * setter edits only its own keys, so other stored values stay as they were.
 */
package com.talrivan.assistant.data

import android.content.Context
import android.content.SharedPreferences

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The one Preferences DataStore of the app; the API key is kept apart, in encrypted preferences.
 */
val Context.dataStore by preferencesDataStore(name = "talrivan_assistant_settings")

class AiSettingsRepository(private val context: Context) {

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    // Lazy, so the encrypted file is opened only on the first getApiKey or saveSettings call.
    private val securePrefs: SharedPreferences by lazy {
        EncryptedSharedPreferences.create(
            context,
            "talrivan_assistant_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    // A stored stealth value that matches no enum name, or is absent, maps to STEALTH through
    // fromStored.
    val settingsFlow: Flow<AiSettings> = context.dataStore.data.map { preferences ->
        AiSettings(
            baseUrl = preferences[KEY_BASE_URL] ?: "https://api.deepseek.com/",
            model = preferences[KEY_MODEL] ?: "deepseek-chat",
            systemPrompt = preferences[KEY_SYSTEM_PROMPT] ?: "请简洁准确地回答问题。",
            overlayEnabled = preferences[KEY_OVERLAY_ENABLED] ?: false,
            overlayX = preferences[KEY_OVERLAY_X] ?: 0f,
            overlayY = preferences[KEY_OVERLAY_Y] ?: 400f,
            overlayStealthMode = OverlayStealthMode.fromStored(preferences[KEY_OVERLAY_STEALTH]),
        )
    }

    // Returns an empty string when no key has been saved yet.
    fun getApiKey(): String = securePrefs.getString(KEY_API_KEY, "").orEmpty()

    // The DataStore edit finishes before the key is written, and apply() persists the key
    // asynchronously. Collectors of settingsFlow see no event for a key-only change.
    suspend fun saveSettings(baseUrl: String, apiKey: String, model: String, systemPrompt: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_BASE_URL] = baseUrl.trim().let { if (it.endsWith("/")) it else "$it/" }
            preferences[KEY_MODEL] = model.trim()
            // Unlike the other fields, the prompt is stored untrimmed.
            preferences[KEY_SYSTEM_PROMPT] = systemPrompt
        }
        // The API key is kept apart from the DataStore, in encrypted preferences.
        securePrefs.edit().putString(KEY_API_KEY, apiKey.trim()).apply()
    }

    suspend fun setOverlayEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_OVERLAY_ENABLED] = enabled
        }
    }

    suspend fun saveOverlayPosition(x: Float, y: Float) {
        context.dataStore.edit { preferences ->
            preferences[KEY_OVERLAY_X] = x
            // Both coordinates go in one edit, so readers never see a new x paired with an old y.
            preferences[KEY_OVERLAY_Y] = y
        }
    }

    // Stores the enum name, which fromStored matches on read.
    suspend fun setOverlayStealthMode(mode: OverlayStealthMode) {
        context.dataStore.edit { preferences ->
            preferences[KEY_OVERLAY_STEALTH] = mode.name
        }
    }

    companion object {
        /**
         * A plain string, because it names an entry in the encrypted SharedPreferences, not a
         * DataStore key.
         */
        private const val KEY_API_KEY = "api_key"

        internal val KEY_BASE_URL = stringPreferencesKey("base_url")
        internal val KEY_MODEL = stringPreferencesKey("model")
        internal val KEY_SYSTEM_PROMPT = stringPreferencesKey("system_prompt")
        internal val KEY_OVERLAY_ENABLED = booleanPreferencesKey("overlay_enabled")
        internal val KEY_OVERLAY_X = floatPreferencesKey("overlay_x")
        internal val KEY_OVERLAY_Y = floatPreferencesKey("overlay_y")
        internal val KEY_OVERLAY_STEALTH = stringPreferencesKey("overlay_stealth_mode")
    }
}
