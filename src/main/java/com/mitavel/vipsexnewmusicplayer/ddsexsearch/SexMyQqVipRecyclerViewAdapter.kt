/*
 * Shows SexQq search results in a RecyclerView, each row with the song name, the first singer's
 * name and a cover image fetched from the URL built by QqMusicApi.coverUrl. mValues is the backing
 * list: replaceItems and appendItems change it in place and call no notify method, so callers must
 * refresh the adapter themselves afterwards. A tap on a row goes through one shared listener that
 * reads the item from the row's tag. Taps on the audition and download icons report the row's
 * position to a SubIconClickListener.
 */
package com.mitavel.vipsexnewmusicplayer.ddsexsearch

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mitavel.vipsexnewmusicplayer.ImageLoader
import com.mitavel.vipsexnewmusicplayer.R
import com.mitavel.vipsexnewmusicplayer.network.QqMusicApi

class SexMyQqVipRecyclerViewAdapter(val mValues: ArrayList<SexQq>) : RecyclerView.Adapter<SexMyQqVipRecyclerViewAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder. onBindViewHolder unwraps it with !!, which relies on a holder
     * being created before any bind.
     */
    private var context: Context? = null
    private var subIconClickCallback: SubIconClickListener? = null
    private var itemClickCallback: OnItemClickListener? = null

    /**
     * One listener instance serves every row. It gets the item from the tag set in
     * onBindViewHolder, so a row must be bound before it is clicked. With no callback registered,
     * the click is ignored.
     */
    private val rowClickListener = View.OnClickListener { view ->
        val item = view.tag as SexQq
        if (itemClickCallback != null) {
            itemClickCallback!!.onItemClick(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.sex_vip_adapter_search_qq_list, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        val albumURL = QqMusicApi.coverUrl(item.albummid)
        holder.songNameView.text = item.songname
        // A null or empty singer list gives null text.
        holder.singerNameView.text = item.singer?.firstOrNull()?.name

        ImageLoader.with(context!!).load(albumURL).placeholder(R.drawable.sex_vip_ic_music_default_cover).centerCrop().into(holder.albumImageView)

        holder.rootView.tag = item
        holder.rootView.setOnClickListener(rowClickListener)

        // The position is captured when the row is bound. With no SubIconClickListener set, both
        // icons do nothing.
        holder.auditionView.setOnClickListener { view -> subIconClickCallback?.onAuditionClick(view, position) }
        holder.downloadView.setOnClickListener { view -> subIconClickCallback?.onDownloadClick(view, position) }
        holder.auditionView.tag = holder.auditionView
    }


    override fun getItemCount(): Int {
        return mValues.size
    }

    /**
     * Clears and refills the list object passed to the constructor, so a caller holding that list
     * sees the change too.
     */
    fun replaceItems(items: List<SexQq>) {
        mValues.clear()
        mValues.addAll(items)

        if (mValues.isEmpty()) {
        }
    }

    /**
     * New items go after the existing ones, in their given order.
     */
    fun appendItems(items: List<SexQq>) {
        mValues.addAll(items)

        if (mValues.isEmpty()) {
        }
    }

    fun setOnItemClickListener(callback: OnItemClickListener) {
        this.itemClickCallback = callback
    }

    fun setOnSubIconClickListener(callback: SubIconClickListener) {
        this.subIconClickCallback = callback
    }

    /**
     * Looks up each child view once per holder, so binding does not search the layout again.
     */
    inner class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val songNameView: TextView = itemView.findViewById(R.id.tv_song_name)
        val singerNameView: TextView = itemView.findViewById(R.id.tv_singer_name)
        val albumImageView: ImageView = itemView.findViewById(R.id.iv_album)
        val auditionView: ImageView = itemView.findViewById(R.id.iv_music_list_audition)
        val downloadView: ImageView = itemView.findViewById(R.id.iv_music_list_download)

        override fun toString(): String {
            return super.toString() + " '" + singerNameView.text + "'"
        }
    }

    interface OnItemClickListener {
        fun onItemClick(item: SexQq)
    }
}
