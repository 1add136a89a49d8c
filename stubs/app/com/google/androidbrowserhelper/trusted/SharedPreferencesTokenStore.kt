/*
 * Stand-in for androidbrowserhelper's SharedPreferencesTokenStore (the served 2.0.0 lacks what the
 * app calls): keeps the verified Trusted Web Activity provider's Token in SharedPreferences.
 */
package com.google.androidbrowserhelper.trusted

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import androidx.browser.trusted.Token
import androidx.browser.trusted.TokenStore

class SharedPreferencesTokenStore(context: Context) : TokenStore {
    private val prefs = context.getSharedPreferences("com.google.androidbrowserhelper", Context.MODE_PRIVATE)

    override fun store(token: Token?) {
        val edit = prefs.edit()
        if (token == null) edit.remove(KEY) else edit.putString(KEY, Base64.encodeToString(token.serialize(), Base64.NO_WRAP))
        edit.apply()
    }

    override fun load(): Token? =
        prefs.getString(KEY, null)?.let { Token.deserialize(Base64.decode(it, Base64.NO_WRAP)) }

    fun setVerifiedProvider(providerPackage: String, packageManager: PackageManager) {
        store(Token.create(providerPackage, packageManager))
    }

    private companion object {
        const val KEY = "SharedPreferencesTokenStore.TOKEN"
    }
}
