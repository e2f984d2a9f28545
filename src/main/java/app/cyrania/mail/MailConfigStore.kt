/*
 * Keeps a MailConfig in EncryptedSharedPreferences, with keys and values encrypted under a master
 * key created on first use. save writes all six fields in one asynchronous edit. load reads them
 * back, and status reduces load's result to a MailStatus without the password or secret.
 */
package app.cyrania.mail

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/** Encrypted storage of the mail config. */
object MailConfigStore {

    private const val PREFS = "mail_config"
    private const val KEY_HOST = "host"
    private const val KEY_PORT = "port"
    private const val KEY_USER = "user"
    private const val KEY_PASSWORD = "password"
    private const val KEY_HMAC = "hmacSecret"
    private const val KEY_START_TLS = "startTls"

    /**
     * A new encrypted prefs instance is built on every call, and all methods share the file named
     * PREFS.
     */
    private fun prefs(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
        PREFS,
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun load(context: Context): MailConfig? {
        val p = prefs(context)
        // A missing string means no config was saved, so load returns null instead of a partial
        // config.
        val host = p.getString(KEY_HOST, null) ?: return null
        val user = p.getString(KEY_USER, null) ?: return null
        val password = p.getString(KEY_PASSWORD, null) ?: return null
        val hmac = p.getString(KEY_HMAC, null) ?: return null
        val port = p.getInt(KEY_PORT, 993)
        val startTls = p.getBoolean(KEY_START_TLS, true)
        // takeIf also rejects strings that were saved blank.
        return MailConfig(host, port, user, password, hmac, startTls).takeIf { it.configured }
    }

    fun save(context: Context, config: MailConfig) {
        prefs(context).edit()
            .putString(KEY_HOST, config.host)
            .putInt(KEY_PORT, config.port)
            .putString(KEY_USER, config.user)
            .putString(KEY_PASSWORD, config.password)
            .putString(KEY_HMAC, config.hmacSecret)
            .putBoolean(KEY_START_TLS, config.startTls)
            .apply()
    }

    fun status(context: Context): MailStatus {
        val config = load(context) ?: return MailStatus(false, null, null)
        return MailStatus(true, config.host, config.user)
    }
}
