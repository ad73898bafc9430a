package com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitavel.vipsexnewmusicplayer.ImageLoader;
import com.mitavel.vipsexnewmusicplayer.R;
import com.mitavel.vipsexnewmusicplayer.adapter.listener.OnItemClickListener;
import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq;

import java.util.ArrayList;

/** Web download rows: song, first singer, cover, more button. The list is the activity's (held by reference). */
public class SexMyDownloadWebRecyclerViewAdapter extends RecyclerView.Adapter<SexMyDownloadWebRecyclerViewAdapter.ViewHolder> {
    private final ArrayList<SexQq> mValues;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreClickListener;

    public SexMyDownloadWebRecyclerViewAdapter(ArrayList<SexQq> values) {
        this.mValues = values;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sex_vip_adapter_download_qq_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SexQq song = mValues.get(position);
        holder.songNameView.setText(song.getSongname());
        holder.singerNameView.setText(song.getSinger() == null || song.getSinger().isEmpty() ? null : song.getSinger().get(0).getName());
        ImageLoader.with(holder.itemView.getContext()).load(song.getAlbumLocalPath())
                .placeholder(R.drawable.sex_vip_ic_music_default_cover).centerCrop().into(holder.albumImage);
        holder.itemView.setOnClickListener(v -> itemClickListener.onSongClick(song));
        holder.itemView.findViewById(R.id.ib_more).setOnClickListener(v -> moreClickListener.onMoreClick(song, position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreClickListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView songNameView, singerNameView;
        final ImageView albumImage;

        ViewHolder(View view) {
            super(view);
            songNameView = view.findViewById(R.id.tv_song_name);
            singerNameView = view.findViewById(R.id.tv_singer_name);
            albumImage = view.findViewById(R.id.iv_album);
        }
    }

    public interface OnMoreClickListener {
        void onMoreClick(SexQq song, int position);
    }
}
