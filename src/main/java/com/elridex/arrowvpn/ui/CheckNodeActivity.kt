/*
 * Lets the user pick a VPN server from the cached server list and closes the picker through a
 * single exit path. On setup it starts loading a Server-placement ad if none is cached, then binds
 * the list with the row saved under "newselect" highlighted. Tapping a different row asks before
 * disconnecting if MainActivity reports a running connection; otherwise it records the row and
 * calls confirmSelection. The close button, back press and direct picks all end in
 * confirmSelection. That method either shows a cached Server ad through ServerChooseCallback, or
 * saves the old selection, notifies the static selectListener and finishes.
 */
package com.elridex.arrowvpn.ui

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.freevpn.arrowvpn.fastspeed.R
import com.elridex.arrowvpn.base.VBViewHolder
import adapter.BaseNodeAdapter
import base.BaseActivity
import app.ads.DialogNoListener
import app.ads.DialogYesListener
import app.ads.ServerChooseCallback
import databinding.ActivityCheckNodeBinding
import databinding.ItemNodeBinding
import ext.getFlagResId
import ext.setClickAction
import listener.SelectListener
import ads.AdCache
import ads.AdManager
import ads.AdManager.AdPlacement
import manager.NodeLoadCallback
import common.AdLoader
import ads.SelectionStore
import ads.SharedPrefs
import manager.showAd
import model.ServerInfo

class CheckNodeActivity : BaseActivity<ActivityCheckNodeBinding>() {

    override fun createBinding() = ActivityCheckNodeBinding.inflate(layoutInflater)
    private val servers = AdCache.serverList
    /**
     * Read once when the activity is created. It drives both the highlighted row and the check
     * that ignores taps on the already-selected row.
     */
    private var currentSelectedPosition = SharedPrefs.get("newselect", 0)
    /**
     * -1 means no row was picked on this screen. In that case confirmSelection saves
     * currentSelectedPosition instead.
     */
    var oldPosition = -1

    companion object {
        /**
         * Static, so it is shared across instances and outlives any one activity.
         */
        var selectListener: SelectListener?=null
        @JvmStatic
        fun confirmSelection(activity: CheckNodeActivity) {
            val ad = AdManager.getAd(AdPlacement.Server)
            // The new selection is reset to -1 on every exit, whether or not an ad is shown.
            SelectionStore.setNewSelect(-1)
            if (ad != null) {
                val callBack = ServerChooseCallback(activity)
                showAd(activity, ad, callback = callBack)
            } else {
                // For example, closing without a pick while "newselect" is 2 saves 2. A pick of
                // row 5 saves 5.
                if (activity.oldPosition == -1) {
                    SelectionStore.setOldSelect(activity.currentSelectedPosition)
                } else {
                    SelectionStore.setOldSelect(activity.oldPosition)
                }
                // This passes oldPosition as it stands, which is -1 when nothing was picked, along
                // with an empty string and true.
                selectListener?.onSelected(activity.oldPosition,"",true)
                activity.finish()
            }
        }
    }

    override fun setupContent() {
        setupTitleBar("Select Server", false)
        // Preloads only when nothing is cached, so a later confirmSelection may find an ad to
        // show.
        if (AdManager.getAd(AdPlacement.Server)==null) {
            AdManager.getAdList(AdPlacement.Server)?.let { sourceList ->
                AdLoader.loadAds(
                    sourceList,
                    AdPlacement.Server,
                    NodeLoadCallback
                )
            }
        }
        // 设置Adapter
        binding.rcView.layoutManager = LinearLayoutManager(this)
        val adapter = NodeAdapter(servers, currentSelectedPosition, onItemClick = { position ->
            if (currentSelectedPosition!=position) {
                val isStart = MainActivity.isStart()
                // When connected, oldPosition is not set here. The tapped position goes to
                // DialogYesListener instead.
                if (isStart) {
                    val dialogBuilder = AlertDialog.Builder(this)
                    val dialog = dialogBuilder.create()
                    dialog.setTitle("Prompt")
                    dialog.setMessage("Whether to disconnect the current connection")
                    // The dialog is not cancelable, so it can only be dismissed with yes or no.
                    dialog.setCancelable(false)
                    dialog.setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        "yes",
                        DialogYesListener(this,position)
                    )
                    dialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        "no",
                        DialogNoListener
                    )
                    dialog.show()
                }else {
                    oldPosition = position
                    confirmSelection(this@CheckNodeActivity)
                }
            }
        })
        binding.rcView.adapter = adapter

        // 设置点击和关闭按钮事件

        binding.close.setClickAction {
            confirmSelection(this@CheckNodeActivity)
        }
    }

    /**
     * Back is routed through the close button, so it takes the same confirmSelection path.
     */
    override fun onBackPressed() {
        binding.close.performClick()
    }



    /**
     * selectedPosition is private and nothing here reassigns it, so the highlight stays on the row
     * given at construction.
     */
    class NodeAdapter(
        list: List<ServerInfo>,
        private var selectedPosition: Int,
        private val onItemClick: (Int) -> Unit
    ) : BaseNodeAdapter(list) {
        override fun convert(holder: BaseViewHolder, item: Any) {
            val viewHolder = holder as VBViewHolder
            val client = item as ServerInfo
            val binding = viewHolder.binding as ItemNodeBinding
            binding.ivFlag.setImageResource(client.flag.getFlagResId(false))
            binding.tvName.text = client.name
            binding.itemBg.setClickAction {
                // layoutPosition is read when the click happens, not when the row is bound, so
                // recycled rows report their current index.
                onItemClick(viewHolder.layoutPosition)
            }
            // A color of 0 is fully transparent, which clears the highlight on rows that are not
            // selected.
            binding.itemBg.setBackgroundColor(if(selectedPosition == viewHolder.layoutPosition) ContextCompat.getColor(context, R.color.color7972ff) else 0)
            binding.ivSelect
                .setImageResource(if (selectedPosition == viewHolder.layoutPosition) R.mipmap.select_icon else R.mipmap.unselect_icon)
        }
    }
}
