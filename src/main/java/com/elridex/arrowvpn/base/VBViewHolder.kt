/*
 * Keeps a row's ViewBinding alongside the library's view holder.
 */
package com.elridex.arrowvpn.base

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import databinding.ViewBinding

class VBViewHolder(val binding: ViewBinding) : BaseViewHolder(binding.root)
