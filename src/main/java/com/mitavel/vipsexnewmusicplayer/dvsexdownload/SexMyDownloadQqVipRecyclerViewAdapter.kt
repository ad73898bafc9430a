/*
 * Shows a list of SexQq songs, each row with the song name, first singer and a cover loaded from
 * the song's local album path. Clicks go to listeners set by the host. A tap on a row reaches
 * OnItemClickListener through one shared handler that reads the song from the row's tag. The more
 * button reaches OnMoreClickListener with the song and its position.
 */
package com.mitavel.vipsexnewmusicplayer.dvsexdownload

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.mitavel.vipsexnewmusicplayer.ImageLoader
import com.mitavel.vipsexnewmusicplayer.R
import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq
import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SubIconClickListener

class SexMyDownloadQqVipRecyclerViewAdapter(private val mValues: ArrayList<SexQq>) : RecyclerView.Adapter<SexMyDownloadQqVipRecyclerViewAdapter.ViewHolder>() {

    private var itemClickListener: OnItemClickListener? = null
    private var moreClickListener: OnMoreClickListener? = null
    private var subIconClickListener: SubIconClickListener? = null
    /**
     * Taken from the parent in onCreateViewHolder, which runs before any holder is bound, so it is
     * set whenever onBindViewHolder uses it.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.sex_vip_adapter_download_qq_list, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val qqMusic = mValues[position]
        val imageUrl = qqMusic.albumLocalPath

        holder.songNameView.text = qqMusic.songname
        holder.singerNameView.text = qqMusic.singer?.get(0)?.name
        // The cover comes from the local path, with the default cover drawable as placeholder.
        ImageLoader.with(context!!).load(imageUrl).placeholder(R.drawable.sex_vip_ic_music_default_cover).centerCrop().into(holder.albumImage)

        // The song is stored as the row's tag so the shared itemClickHandler can recover it at
        // click time.
        with(holder.mView) {
            tag = qqMusic
            setOnClickListener(itemClickHandler)
        }

        // Passes the position the row was bound at, together with its song.
        holder.moreButton.setOnClickListener { moreClickListener?.onMoreClick(qqMusic, position) }
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.itemClickListener = listener
    }

    fun setOnMoreClickListener(listener: OnMoreClickListener) {
        this.moreClickListener = listener
    }

    fun setOnSubIconClickListener(listener: SubIconClickListener) {
        this.subIconClickListener = listener
    }

    /**
     * Looks up the four row views once per holder, so rebinding does not search the layout again.
     */
    inner class ViewHolder (val mView: View) : RecyclerView.ViewHolder(mView) {
        val songNameView: TextView = mView.findViewById(R.id.tv_song_name)
        val singerNameView: TextView = mView.findViewById(R.id.tv_singer_name)
        val albumImage: ImageView = mView.findViewById(R.id.iv_album)
        val moreButton: ImageButton = mView.findViewById(R.id.ib_more)

        override fun toString(): String {
            return super.toString() + " '" + singerNameView.text + "'"
        }
    }

    /**
     * item click listener
     */
    private val itemClickHandler = View.OnClickListener { it ->
        val qqMusic = it.tag as SexQq
        // One listener instance serves every row; the tag set in onBindViewHolder decides which
        // song is reported, and nothing happens while no item listener is set.
        itemClickListener?.onItemClick(qqMusic)
    }

    /**
     * Implemented by the host to receive the tapped row's song.
     */
    interface OnItemClickListener {
        fun onItemClick(qqMusic: SexQq)
    }
}
