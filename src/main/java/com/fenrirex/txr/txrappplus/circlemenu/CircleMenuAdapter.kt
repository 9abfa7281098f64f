/*
 * Adapts a list of FuncBean entries into circle menu item views, each showing an icon looked up by
 * drawable name, the entry's name, and a background image. Every getView call inflates a new view
 * and appends its background ImageView to bgViewList. reload() can then push a bgItemImage set
 * later into every background made so far, through Glide.
 */
package com.fenrirex.txr.txrappplus.circlemenu

import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.fenrirex.txr.txrappplus.R

class CircleMenuAdapter(var mCircleMenuItems:List<FuncBean>):BaseAdapter() {

    var bgViewList = mutableListOf<ImageView>()
    /**
     * While null, getView loads no background; assign it, then call reload to update views that
     * already exist.
     */
    var bgItemImage:Bitmap? = null


    override fun getCount(): Int {
        return mCircleMenuItems.size
    }

    override fun getItem(position: Int): Any {
        return mCircleMenuItems[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun reload(){
        bgViewList.forEach {
            Glide.with(it)
                    .load(bgItemImage)
                    .fitCenter()
                    .into(it)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val child = LayoutInflater.from(parent.context).inflate(R.layout.circle_menu_item,parent,false)
        val bg_view = child.findViewById<ImageView>(R.id.img_bg)
        // The background starts invisible, whatever image is then loaded into it.
        bg_view.alpha = 0f
        bgItemImage?.let {
            Glide.with(child)
                    .load(it)
                    .fitCenter()
                    .into(bg_view)
        }

        bgViewList.add(bg_view)


        val iconView = child.findViewById<ImageView>(R.id.img_item)
        val textView = child.findViewById<TextView>(R.id.txt_item)

        mCircleMenuItems[position].apply {
            iconView.setImageResource(getResId(icon))
            textView.text = name
        }
        return child

    }

    // Looks up a drawable resource id by its name, 0 if there is none
    private fun getResId(resName:String):Int{
        try {
            // Reads the static int field of that name on the generated R.drawable class; get(null)
            // works because the field is static. A missing name throws and falls through to 0.
            val idField = R.drawable::class.java.getField(resName)
            return idField.get(null).toString().toInt()
        }catch (e:Exception){
            Log.d("TAG","faild to get resource ID !")
            return 0
        }
    }
}
