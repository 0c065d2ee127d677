/*
 * Logs the address that selection put into server entry 0.
 */
package vpn

import ads.AdCache
import manager.Logger

/** Runs once the optimal node is copied into entry 0. */
object SequenceCallback : () -> Unit {
    override fun invoke() {
        Logger.d("optimal node: ${AdCache.serverList[0].ip}")
    }
}
