/* Stand-in for the shadowsocks core library's ACL files (see stubs/core/ServiceController.kt). */
package acl

import android.content.Context
import core.ServiceController
import java.io.File

object Acl {
    fun getFile(name: String, context: Context = ServiceController.deviceStorage) = File(context.noBackupFilesDir, "$name.acl")
}
