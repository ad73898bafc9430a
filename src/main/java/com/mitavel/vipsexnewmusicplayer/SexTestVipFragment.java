/*
 * Fragment that implements an item click listener; its click handler only calls getActivity and
 * ignores the result.
 */
package com.mitavel.vipsexnewmusicplayer;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

public class SexTestVipFragment extends Fragment implements AdapterView.OnItemClickListener {



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getActivity();
    }
}
