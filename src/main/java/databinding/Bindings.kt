/*
 * Wraps each inflated layout in a class that looks up its views by id once, at construction, so
 * callers reach them as typed fields. Each companion inflate creates the root view and passes it
 * to the constructor, whose property initializers run findViewById in declaration order. An id
 * absent from the layout therefore fails when the binding is built, not at first use. Screens
 * inflate with no parent, while list rows inflate against their RecyclerView without attaching.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.elridex.arrowvpn.ui.ProgressView
import com.freevpn.arrowvpn.fastspeed.R

/** A layout's root and the views the code reads from it. */
interface ViewBinding {
    val root: View
}

class ActivitySplashBinding(override val root: View) : ViewBinding {
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)

    companion object {
        // With a null parent the layout's root comes back unattached, and its own layout_
        // attributes have no container to resolve against.
        fun inflate(inflater: LayoutInflater) = ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null))
    }
}

/**
 * The main screen's views; adContainer is where a native ad view is placed as the only child,
 * which the tests read back from index 0.
 */
class MainBinding(override val root: View) : ViewBinding {
    val llServer: LinearLayout = root.findViewById(R.id.ll_server)
    val ivServer: AppCompatImageView = root.findViewById(R.id.iv_server)
    val tvServer: AppCompatTextView = root.findViewById(R.id.tv_server)
    val progressView: ProgressView = root.findViewById(R.id.progress_view)
    val btnConnect: Button = root.findViewById(R.id.btn_connect)
    val adContainer: FrameLayout = root.findViewById(R.id.ad_container)

    companion object {
        fun inflate(inflater: LayoutInflater) = MainBinding(inflater.inflate(R.layout.main, null))
    }
}

/**
 * The server list screen: rcView holds rows built from ItemNodeBinding, and close is a plain
 * button on the same layout.
 */
class ActivityCheckNodeBinding(override val root: View) : ViewBinding {
    val rcView: RecyclerView = root.findViewById(R.id.rc_view)
    val close: Button = root.findViewById(R.id.close)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityCheckNodeBinding(inflater.inflate(R.layout.activity_check_node, null))
    }
}

/**
 * One row of the server list; unlike the screen bindings it is inflated against a parent.
 */
class ItemNodeBinding(override val root: View) : ViewBinding {
    val itemBg: LinearLayout = root.findViewById(R.id.item_bg)
    val ivFlag: AppCompatImageView = root.findViewById(R.id.iv_flag)
    val tvName: AppCompatTextView = root.findViewById(R.id.tv_name)
    val ivSelect: AppCompatImageView = root.findViewById(R.id.iv_select)

    companion object {
        // Passing the parent with attachToRoot false lets the row's layout width and height
        // resolve against the RecyclerView while leaving attachment to the RecyclerView itself.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup) = ItemNodeBinding(inflater.inflate(R.layout.item_node, parent, false))
    }
}

/**
 * The rate labels come in pairs of value and unit views, which bindSpeedText fills together.
 */
class ActivityConnectDetailsBinding(override val root: View) : ViewBinding {
    val ivConnectIcon: AppCompatImageView = root.findViewById(R.id.iv_connect_icon)
    val tvConnectName: AppCompatTextView = root.findViewById(R.id.tv_connect_name)
    val tvConnectTime: AppCompatTextView = root.findViewById(R.id.tv_connect_time)
    val tvDownload: AppCompatTextView = root.findViewById(R.id.tv_download)
    val tvDownloadUnit: AppCompatTextView = root.findViewById(R.id.tv_download_unit)
    val tvUpload: AppCompatTextView = root.findViewById(R.id.tv_upload)
    val tvUploadUnit: AppCompatTextView = root.findViewById(R.id.tv_upload_unit)
    val adContainer: FrameLayout = root.findViewById(R.id.ad_container)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityConnectDetailsBinding(inflater.inflate(R.layout.activity_connect_details, null))
    }
}
