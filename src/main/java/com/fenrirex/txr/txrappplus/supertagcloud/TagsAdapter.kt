/*
 * Abstract source for a TagCloudView: on every rebuild the cloud asks for the count, then for each
 * view and popularity, and passes each view its popularity percentage.
 */
package com.fenrirex.txr.txrappplus.supertagcloud

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Supplies the tags of a TagCloudView: one view per item, each with a popularity.
 */
abstract class TagsAdapter {
    internal var onDataSetChanged: (() -> Unit)? = null

    abstract fun getCount(): Int

    abstract fun getItem(position: Int): Any

    abstract fun getView(context: Context, index: Int, parent: ViewGroup): View

    abstract fun getPopularity(position: Int): Int

    /**
     * progress runs from 0 (least popular tag) to 100 (most popular).
     */
    abstract fun onThemeColorChanged(view: View, progress: Int)

    /**
     * Makes the cloud that shows this adapter build its tags again.
     */
    fun notifyDataSetChanged() {
        // Does nothing while no cloud has this adapter set.
        onDataSetChanged?.invoke()
    }
}
