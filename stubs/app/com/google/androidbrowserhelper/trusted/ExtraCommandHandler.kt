/*
 * Stand-in for androidbrowserhelper's ExtraCommandHandler (the served 2.0.0 has none): a handler
 * of the extra commands a Trusted Web Activity sends to its DelegationService.
 */
package com.google.androidbrowserhelper.trusted

import android.content.Context
import android.os.Bundle
import androidx.browser.trusted.TrustedWebActivityCallbackRemote

interface ExtraCommandHandler {
    /** Returns a Bundle whose "success" is true when this handler took the command. */
    fun handleExtraCommand(
        context: Context,
        commandName: String,
        args: Bundle,
        callback: TrustedWebActivityCallbackRemote?,
    ): Bundle
}
