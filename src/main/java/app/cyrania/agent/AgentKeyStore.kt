package app.cyrania.agent

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/** Stores the OpenRouter API key in an encrypted SharedPreferences file. */
object AgentKeyStore {
    private const val PREFS = "agent_secrets"
    private const val KEY = "openrouter_api_key"

    /**
     * Caches the [SharedPreferences] handle so each get/set doesn't re-open the
     * [EncryptedSharedPreferences]. Double-checked under [lock] so two concurrent
     * first-touches don't each create an instance; the `@Volatile` read makes the
     * common case lock-free.
     */
    @Volatile
    private var cached: SharedPreferences? = null
    private val lock = Any()

    private fun prefs(context: Context): SharedPreferences {
        cached?.let { return it }
        synchronized(lock) {
            // Re-check under the lock: another thread may have created it while this one waited.
            cached?.let { return it }
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            // Uses the application context so the cached instance never holds an Activity.
            return EncryptedSharedPreferences.create(
                PREFS, masterKey, context.applicationContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            ).also { cached = it }
        }
    }

    /**
     * A blank stored value reads as null, the same as no key.
     */
    fun get(context: Context): String? = prefs(context).getString(KEY, null)?.takeIf { it.isNotBlank() }
    /**
     * Key is trimmed before storage; apply() writes asynchronously.
     */
    fun set(context: Context, key: String) = prefs(context).edit().putString(KEY, key.trim()).apply()
    fun clear(context: Context) = prefs(context).edit().remove(KEY).apply()
}
