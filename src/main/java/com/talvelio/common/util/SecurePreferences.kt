/*
 * Wraps an app-private SharedPreferences file so that keys are stored as their MD5 hex digests and
 * values written through putString or the typed putters as Base64 text of AES-encrypted UTF-8
 * bytes. Writes go through the inner Editor, which hashes the key and encrypts the value (numbers
 * and booleans as their toString text) before handing both to a real editor. Reads hash the key
 * the same way, fetch the stored string, decrypt it and parse it back to the requested type. Key
 * hashing and cipher setup live in the companion, so every encrypt or decrypt call builds a fresh
 * Cipher. encrypt and decrypt log failures through ELog and return null instead of throwing.
 */
package com.talvelio.common.util

import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Base64
import com.exception.ELog
import com.exception.EelException
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

class SecurePreferences(context: Context, name: String) : SharedPreferences {

    private val sharedPreferences: SharedPreferences

    init {
        this.sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * Batches changes in one underlying editor taken from the wrapped store; nothing is persisted
     * until commit() or apply(), and every put returns this wrapper so chained calls keep hashing
     * and encrypting.
     */
    inner class Editor constructor() : SharedPreferences.Editor {
        private val mEditor: SharedPreferences.Editor

        init {
            this.mEditor = this@SecurePreferences.sharedPreferences.edit()
        }

        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            // encrypt passes a null or empty value through unchanged, and returns null if
            // encryption fails, so that null is what gets put.
            mEditor.putString(hashPrefKey(key), encrypt(value))
            return this
        }
        /**
         * Stored under the same hashed key as putString, so getString would try to decrypt it;
         * getEncryptedString reads it back exactly as written.
         */
        fun putUnencryptedString(key: String, value: String): SharedPreferences.Editor {
            mEditor.putString(hashPrefKey(key), value)
            return this
        }

        @TargetApi(11)
        override fun putStringSet(key: String, value: Set<String>?): SharedPreferences.Editor {
            // value!! makes a null set throw NullPointerException, and encrypt(...)!! does the
            // same if any element fails to encrypt, before anything is put; empty strings stay
            // empty.
            val encryptedValues = HashSet<String>(value!!.size)

            for (individualValue in value) {
                encryptedValues.add(encrypt(individualValue)!!)
            }

            mEditor.putStringSet(hashPrefKey(key), encryptedValues)
            return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            // Numbers and booleans are all stored as encrypted text, e.g. putInt("n", 42) stores
            // encrypt("42") and getInt later parses "42" back.
            mEditor.putString(hashPrefKey(key), encrypt(value.toString()))
            return this
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            mEditor.putString(hashPrefKey(key), encrypt(value.toString()))
            return this
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            mEditor.putString(hashPrefKey(key), encrypt(value.toString()))
            return this
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            mEditor.putString(hashPrefKey(key), encrypt(value.toString()))
            return this
        }

        override fun remove(key: String): SharedPreferences.Editor {
            mEditor.remove(hashPrefKey(key))
            return this
        }

        override fun clear(): SharedPreferences.Editor {
            // Clears the whole underlying file, including entries not written through this
            // wrapper.
            mEditor.clear()
            return this
        }

        override fun commit(): Boolean {
            return mEditor.commit()
        }

        @TargetApi(9)
        override fun apply() {
            mEditor.apply()
        }
    }

    /**
     * Null or empty input is returned as is, so an empty string is stored in plain form; otherwise
     * the UTF-8 bytes are encrypted and Base64-encoded, and Base64.DEFAULT inserts line breaks
     * that decrypt's Base64.decode accepts.
     */
    private fun encrypt(value: String?): String? {
        if (TextUtils.isEmpty(value))
            return value

        try {
            val encipher = GetCipher(true)
            val encBytes = encipher.doFinal(value!!.toByteArray(Charset.forName("utf-8")))
            return Base64.encodeToString(encBytes, Base64.DEFAULT)
        } catch (ex: Exception) {
            ELog.Log("*** error spref encrypt ***")
            ELog.Log(EelException.GetErrorInfo(ex))
        }
        return null
    }

    /**
     * Mirrors encrypt: null or empty passes through, otherwise the text is Base64-decoded,
     * decrypted and read as UTF-8; text that was never encrypted, such as from
     * putUnencryptedString, usually fails in decoding or doFinal, which is logged and gives null.
     */
    private fun decrypt(value: String?): String? {
        if (TextUtils.isEmpty(value))
            return value
        try {
            val decipher = GetCipher(false)
            return String(decipher.doFinal(Base64.decode(value, Base64.DEFAULT)), charset("UTF-8"))
        } catch (ex: Exception) {
            ELog.Log("*** error spref decrypt ***")
            ELog.Log(EelException.GetErrorInfo(ex))
        }
        return null
    }

    /**
     * Keys in the returned map are the stored MD5 hex names, not the original keys. A value that
     * cannot be decrypted, such as a string set whose toString is not Base64 ciphertext, makes
     * decrypt return null, the !! throws, and the catch keeps the raw text; null values are
     * skipped.
     */
    override fun getAll(): Map<String, String> {
        val encryptedMap = this.sharedPreferences.all
        val decryptedMap = HashMap<String, String>(encryptedMap.size)
        for ((key, value) in encryptedMap) {
            if (value != null) {
                try {
                    decryptedMap[key] = decrypt(value.toString())!!
                } catch (ex: Exception) {
                    ELog.Log("*** error spref get all ***")
                    ELog.Log(EelException.GetErrorInfo(ex))
                    decryptedMap[key] = value.toString()
                }
            }
        }
        return decryptedMap
    }

    override fun getString(key: String, defValue: String?): String? {
        val v = this.sharedPreferences.getString(hashPrefKey(key), null)
        // The default applies only when the hashed key is absent; a stored value that fails to
        // decrypt yields null instead.
        return if (v != null) decrypt(v) else defValue
    }

    /**
     * Returns the stored Base64 ciphertext untouched, or the exact text written by
     * putUnencryptedString.
     */
    fun getEncryptedString(key: String, defaultValue: String): String {
        val v = this.sharedPreferences.getString(hashPrefKey(key), null)
        return v ?: defaultValue
    }

    @TargetApi(11)
    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? {
        val encryptedSet = this.sharedPreferences.getStringSet(hashPrefKey(key), null)
        if (encryptedSet != null) {
            val decryptedSet = HashSet<String>(encryptedSet.size)
            for (encryptedValue in encryptedSet) {
                // An element that fails to decrypt makes the !! throw NullPointerException rather
                // than being skipped.
                decryptedSet.add(decrypt(encryptedValue)!!)
            }
            return decryptedSet
        }
        return defValues
    }

    override fun getInt(key: String, defValue: Int): Int {
        val v = this.sharedPreferences.getString(hashPrefKey(key), null)
        if (v != null)
            try {
                // Turning unparseable text into ClassCastException matches the SharedPreferences
                // rule for a value of the wrong type; a failed decrypt gives null, which parseInt
                // also rejects with NumberFormatException.
                return Integer.parseInt(decrypt(v))
            } catch (e: NumberFormatException) {
                throw ClassCastException(e.message)
            }

        return defValue
    }

    override fun getLong(key: String, defValue: Long): Long {
        val v = this.sharedPreferences.getString(hashPrefKey(key), null)
        if (v != null)
            try {
                return java.lang.Long.parseLong(decrypt(v))
            } catch (e: NumberFormatException) {
                throw ClassCastException(e.message)
            }

        return defValue
    }

    override fun getFloat(key: String, defValue: Float): Float {
        val v = this.sharedPreferences.getString(hashPrefKey(key), null)
        if (v != null)
            try {
                return java.lang.Float.parseFloat(decrypt(v))
            } catch (e: NumberFormatException) {
                throw ClassCastException(e.message)
            }

        return defValue
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        val v = this.sharedPreferences.getString(hashPrefKey(key), null)
        if (v != null)
            try {
                // parseBoolean returns true only for "true" in any letter case; any other text, or
                // null from a failed decrypt, gives false.
                return java.lang.Boolean.parseBoolean(decrypt(v))
            } catch (e: NumberFormatException) {
                throw ClassCastException(e.message)
            }

        return defValue
    }

    override fun contains(key: String): Boolean {
        // Uses the same key hashing as the Editor, so callers pass original keys.
        return this.sharedPreferences.contains(hashPrefKey(key))
    }

    override fun edit(): Editor {
        // Each call starts a separate batch over a new underlying editor.
        return Editor()
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // Listeners registered here receive the hashed stored names, not the original keys.
        this.sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }
    fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener, invokeChangeOnFirst: Boolean) {
        registerOnSharedPreferenceChangeListener(listener)
        // The listener is then told of every stored (hashed) key once.
        if (invokeChangeOnFirst)
            for (key in this.sharedPreferences.all.keys) listener.onSharedPreferenceChanged(this, key)
    }
    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class, InvalidKeyException::class, UnsupportedEncodingException::class)
        private fun GetCipher(_mode: Boolean): Cipher {
            val encryptKey: String?

            encryptKey = "REPLACE_WITH_KEY"
            val key = SecretKeySpec(encryptKey.toByteArray(Charset.forName("UTF-8")), "AES")
            val instance = Cipher.getInstance("AES")
            instance.init(if (_mode) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, key)
            return instance
        }

        /**
         * Hex form of the MD5 digest of the key's UTF-8 bytes. BigInteger(1, ...) reads the 16
         * bytes as a positive number, so leading zero bytes vanish from toString(16) and "%32s"
         * pads on the left with spaces instead: a digest starting 0x0a gives 31 hex digits and one
         * leading space. On failure it logs and returns null.
         */
        fun hashPrefKey(prefKey: String): String? {
            try {
                val digest = MessageDigest.getInstance("MD5")
                digest.update(prefKey.toByteArray())
                return String.format(Locale.ENGLISH, "%32s", BigInteger(1, digest.digest()).toString(16))
            } catch (ex: Exception) {
                ELog.Log("*** error spref hash key ***")
                ELog.Log(EelException.GetErrorInfo(ex))
                return null
            }
        }
    }

}
