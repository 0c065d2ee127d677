/*
 * Turns ad and dialog events into actions on the screen that owns them. A dismissed Connect ad
 * opens the details screen, and a dismissed Server ad confirms the node choice. A click on a
 * native ad starts loading a replacement. The Yes and No dialog listeners either commit the tapped
 * row or just close the dialog.
 */
package app.ads

import android.content.DialogInterface
import ads.AdManager.AdCallbackEvent
import ads.AdManager.AdPlacement
import com.elridex.arrowvpn.ui.CheckNodeActivity
import com.elridex.arrowvpn.ui.ConnectDetailsActivity
import com.elridex.arrowvpn.ui.MainActivity
import manager.loadAdIfNeeded

/** Main's ad events: the Connect ad's dismissal opens the live details; a clicked native ad is replaced. */
class AdDismissListener(val activity: MainActivity) : (AdCallbackEvent) -> Unit {
    override fun invoke(event: AdCallbackEvent) = when (event) {
        // Opens the details screen with its default type, as if no ad had been shown.
        AdCallbackEvent.Dismissed -> activity.openConnectDetails()
        // The main screen's native ad is replaced by loading Main again, with
        // NativeAdLoadedHandler taking the result.
        AdCallbackEvent.Clicked -> loadAdIfNeeded(AdPlacement.Main, NativeAdLoadedHandler(activity))
    }
}

/** The details screen's native ad events: a clicked ad is replaced. */
class NativeAdEventHandler(val activity: ConnectDetailsActivity) : (AdCallbackEvent) -> Unit {
    override fun invoke(event: AdCallbackEvent) {
        // Dismissal is ignored; only a click starts loading a new Result ad.
        if (event == AdCallbackEvent.Clicked) loadAdIfNeeded(AdPlacement.Result, NativeAdShower(activity))
    }
}

/** The Server ad's dismissal completes the selection that showed it. */
class ServerChooseCallback(val activity: CheckNodeActivity) : (AdCallbackEvent) -> Unit {
    override fun invoke(event: AdCallbackEvent) {
        // A click does nothing here, so the selection completes only when the ad is closed.
        if (event == AdCallbackEvent.Dismissed) CheckNodeActivity.confirmSelection(activity)
    }
}

/** Yes: the tapped row is taken, which disconnects. */
class DialogYesListener(val activity: CheckNodeActivity, val position: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // oldPosition is set before confirmSelection runs.
        activity.oldPosition = position
        CheckNodeActivity.confirmSelection(activity)
    }
}

object DialogNoListener : DialogInterface.OnClickListener {
    /**
     * Only closes the dialog and leaves the current selection as it was.
     */
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
