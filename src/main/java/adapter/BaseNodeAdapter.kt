/*
 * Gives the node list adapter its row views: every row, whatever its view type, gets a holder
 * built from an ItemNodeBinding.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elridex.arrowvpn.base.VBViewHolder
import databinding.ItemNodeBinding

/** A list whose rows are ItemNodeBinding. */
abstract class BaseNodeAdapter(list: List<Any>) : BaseQuickAdapter<Any, BaseViewHolder>(0, list.toMutableList()) {
    /**
     * Inflated with the parent for layout parameters; the layout id of 0 given to the base class
     * is never used for rows.
     */
    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        VBViewHolder(ItemNodeBinding.inflate(LayoutInflater.from(parent.context), parent))
}
