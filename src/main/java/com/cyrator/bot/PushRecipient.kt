/*
 * Permits a push only if enabled and bound, and either public or from the same binding.
 */
package com.cyrator.bot

fun pushRecipientAllowed(enabled: Boolean, ownBinding: String, incomingBinding: String, publicNotice: Boolean): Boolean =
    enabled &&
        ownBinding.isNotBlank() &&
        (publicNotice || ownBinding == incomingBinding)
