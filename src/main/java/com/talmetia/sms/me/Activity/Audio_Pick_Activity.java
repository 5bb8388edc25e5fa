/*
 * Lets the user pick one audio clip from the shared AppPaths.audioItems list and return its file
 * path to the caller. onCreate finds the views, styles the fast-scroll index bar, then sorts the
 * list and attaches an AudioAdapter. The adapter's selection callback records the chosen position
 * and shows or hides Done. Done and back both stop and release the static AudioAdapter.mediaPlayer
 * when it is playing, so playback does not go on after the screen closes.
 */
package com.talmetia.sms.me.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.messenger.os.ios.R;
import com.talmetia.sms.me.Util.IndexFastScrollRecyclerView;
import com.talmetia.sms.me.adapter.AudioAdapter;
import com.talmetia.sms.me.constant.AppPaths;
import com.talmetia.sms.me.model.AudioItem;

import java.util.Collections;
import java.util.Comparator;

public class Audio_Pick_Activity extends BaseActivity implements View.OnClickListener {
    private IndexFastScrollRecyclerView recyclerView;
    private TextView doneButton;
    private LinearLayout noSongLayout;
    private ImageView backButton;
    /**
     * Index into the sorted AppPaths.audioItems, or -1 while nothing is selected; Done does
     * nothing at -1.
     */
    int selectedPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_pick);
        findViews();
        bindClickListeners();
        setupAudioList();

    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    private void findViews() {
        recyclerView = findViewById(R.id.audio_recycler);
        doneButton = findViewById(R.id.done);
        noSongLayout = findViewById(R.id.no_song);
        backButton = findViewById(R.id.back_audio);
        recyclerView.setIndexBarColor("#e0e0e0");
        recyclerView.setIndexBarTextColor("#000000");
        recyclerView.setIndexbarMargin(50);
        recyclerView.setIndexBarCornerRadius(25);
        recyclerView.setIndexBarStrokeVisibility(false);
    }

    private void setupAudioList() {
        // The sort runs in place on the shared list before the adapter is built, so the positions
        // the adapter reports index the same order Done reads from. Titles compare ignoring case,
        // so "apple" sorts before "Banana".
        Collections.sort(AppPaths.audioItems, new Comparator<AudioItem>() {
            @Override
            public int compare(AudioItem audioItem, AudioItem t1) {
                return audioItem.getTitle().compareToIgnoreCase(t1.getTitle());
            }
        });

        AudioAdapter adapter = new AudioAdapter(this, AppPaths.audioItems, new AudioAdapter.OnAudioSelectedListener() {
            @Override
            public void onAudioSelected(int position) {
                // A position of -1 means the selection was cleared, which hides Done again.
                int visible = position != -1 ? View.VISIBLE : View.GONE;
                doneButton.setVisibility(visible);
                selectedPosition = position;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        me.everything.android.ui.overscroll.OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);
        // An empty list swaps the recycler for the no-song layout.
        if (AppPaths.audioItems.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noSongLayout.setVisibility(View.GONE);

        } else {
            recyclerView.setVisibility(View.GONE);
            noSongLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        // The field is set to null after release so later checks do not touch a released player.
        if (AudioAdapter.mediaPlayer != null && AudioAdapter.mediaPlayer.isPlaying()) {
            AudioAdapter.mediaPlayer.stop();
            AudioAdapter.mediaPlayer.release();
            AudioAdapter.mediaPlayer = null;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_audio) {
            onBackPressed();
        } else if (view.getId() == R.id.done) {
            if (selectedPosition != -1) {
                if (AudioAdapter.mediaPlayer != null && AudioAdapter.mediaPlayer.isPlaying()) {
                    AudioAdapter.mediaPlayer.stop();
                    AudioAdapter.mediaPlayer.release();
                    AudioAdapter.mediaPlayer = null;
                }

                Intent intent = new Intent();
                // The caller receives the clip's path in the "path" extra of the result intent.
                intent.putExtra("path", AppPaths.audioItems.get(selectedPosition).getPath());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
