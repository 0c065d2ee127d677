/*
 * Hands the cached node list and SequenceCallback to firstSequenceVpn on the activity.
 */
package app.ads

import com.elridex.arrowvpn.ui.MainActivity

import ads.AdCache
import vpn.SequenceCallback
import ext.firstSequenceVpn

suspend fun MainActivity.connectCoroutine(){
    val nodeList= AdCache.nodeList
    firstSequenceVpn(nodeList, SequenceCallback)
}
