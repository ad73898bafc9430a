package com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitavel.vipsexnewmusicplayer.ImageLoader;
import com.mitavel.vipsexnewmusicplayer.R;
import com.mitavel.vipsexnewmusicplayer.adapter.listener.OnItemClickListener;
import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq;

import java.util.ArrayList;

/**
 * Rows of the web download list: song name, first singer and cover, with a more button. The list
 * is held by reference, so the activity refills it in place and only notifies.
 */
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sex_vip_adapter_download_qq_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final SexQq song = mValues.get(position);
        Context context = holder.mView.getContext();

        holder.songNameView.setText(song.getSongname());
        holder.singerNameView.setText(song.getSinger() == null || song.getSinger().isEmpty() ? null : song.getSinger().get(0).getName());
        ImageLoader.with(context).load(song.getAlbumLocalPath()).placeholder(R.drawable.sex_vip_ic_music_default_cover).centerCrop().into(holder.albumImage);

        holder.mView.setTag(song);
        holder.mView.setOnClickListener(itemClickHandler);

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moreClickListener != null) {
                    moreClickListener.onMoreClick(song, position);
                }
            }
        });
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

    /**
     * A row tap hands the row's song (its tag) to onSongClick.
     */
    private final View.OnClickListener itemClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onSongClick((SexQq) view.getTag());
            }
        }
    };

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView songNameView;
        final TextView singerNameView;
        final ImageView albumImage;
        final ImageButton moreButton;

        ViewHolder(View view) {
            super(view);
            mView = view;
            songNameView = (TextView) view.findViewById(R.id.tv_song_name);
            singerNameView = (TextView) view.findViewById(R.id.tv_singer_name);
            albumImage = (ImageView) view.findViewById(R.id.iv_album);
            moreButton = (ImageButton) view.findViewById(R.id.ib_more);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + singerNameView.getText() + "'";
        }
    }

    public interface OnMoreClickListener {
        void onMoreClick(SexQq song, int position);
    }
}
