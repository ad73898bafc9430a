/*
 * Test screen that places a SexMyFreeMp3sFragment in its fragment container, hides a placeholder
 * text view, and sets up a search box and a cover image. The search box consumes the search editor
 * action and does nothing else with it. An item click shows a toast and loads a drawable into the
 * cover image.
 */
package com.mitavel.vipsexnewmusicplayer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitavel.vipsexnewmusicplayer.ddsexsearch.SexQq;
import com.mitavel.vipsexnewmusicplayer.sexmyfreemp3s.SexMyFreeMp3sFragment;

import java.util.ArrayList;
import java.util.List;

public class SexTestVipActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private Context appContext;
    private ImageView coverImage;
    private TextView placeholderView;
    private List<SexQq> songs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sex_vip_activity_test);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();


        // replace removes whatever fragment the container already holds, so a recreated activity
        // does not stack a second fragment over the restored one.
        fragmentTransaction.replace(R.id.activity_test_fragment, new SexMyFreeMp3sFragment());

        fragmentTransaction.commit();


        appContext = getBaseContext();
        // Kept as a field because onItemClick loads its image into this view.
        coverImage = findViewById(R.id.iv_test);



        hidePlaceholder();

        EditText editText = findViewById(R.id.sss);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true for the search action consumes it, so the keyboard's default
                // handling is skipped; every other action falls through.
                return actionId == EditorInfo.IME_ACTION_SEARCH;
            }
        });
    }

    private void hidePlaceholder() {
        placeholderView = findViewById(R.id.tv_sex_vip_majia_placeholder);
        placeholderView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Toast.makeText(SexTestVipActivity.this, "dd", Toast.LENGTH_SHORT).show();
        // Glide loads the drawable into the cover view using the base context captured in
        // onCreate.
        ImageLoader.with(appContext).load(R.drawable.exo_controls_fastforward).into(coverImage);
    }
}
