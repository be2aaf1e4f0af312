/*
 * Permission-result callback that ignores the granted map and does nothing.
 */
package com.synolio.smsgateway

internal object PermissionResultHandler : (Map<String, Boolean>) -> Unit {
    override fun invoke(ignored: Map<String, Boolean>) = Unit
}
