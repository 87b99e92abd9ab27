/*
 * Binds a desktop to a connect callback, and invoking this no-argument function passes that
 * desktop to the callback.
 */
package com.solnetia.app.ui

import com.solnetia.model.DiscoveredDesktop

internal class ConnectDesktopAction(
    private val onConnectDesktop: (DiscoveredDesktop) -> Unit,
    private val desktop: DiscoveredDesktop,
) : () -> Unit {
    override fun invoke() {
        onConnectDesktop(desktop)
    }
}
