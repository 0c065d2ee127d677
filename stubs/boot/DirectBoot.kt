/* Stand-in for the shadowsocks core library's direct boot support (see stubs/core/ServiceController.kt). */
package boot

object DirectBoot {
    /** Nothing is kept aside for a boot before unlock here, so there is nothing to move back. */
    fun onUserUnlocked() {}
}
