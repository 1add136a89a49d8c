/*
 * Stand-in for androidbrowserhelper's DelegationService (the served 2.0.0 lacks
 * registerExtraCommandHandler): a TrustedWebActivityService whose token store is
 * SharedPreferencesTokenStore and whose extra commands go to the registered handlers.
 */
package com.google.androidbrowserhelper.trusted

import android.os.Bundle
import androidx.browser.trusted.TokenStore
import androidx.browser.trusted.TrustedWebActivityCallbackRemote
import androidx.browser.trusted.TrustedWebActivityService

open class DelegationService : TrustedWebActivityService() {
    private val handlers = mutableListOf<ExtraCommandHandler>()

    override fun getTokenStore(): TokenStore = SharedPreferencesTokenStore(this)

    fun registerExtraCommandHandler(handler: ExtraCommandHandler) {
        handlers += handler
    }

    /** The first handler that takes the command answers; null when none does. */
    override fun onExtraCommand(
        commandName: String,
        args: Bundle,
        callback: TrustedWebActivityCallbackRemote?,
    ): Bundle? = handlers.asSequence()
        .map { it.handleExtraCommand(this, commandName, args, callback) }
        .firstOrNull { it.getBoolean("success") }
}
