/*
 * Attaches an Equalizer, a BassBoost and a Virtualizer to the audio session of the MusicService
 * player and wires switches and seek bars to them, and loads a banner ad into an optional
 * container. If no service or player exists, or any effect fails to build, the screen shows a
 * toast and finishes. The effects are created in setupEqualizer before setupUI reads them, and
 * each is released in onDestroy.
 */
package com.evraria.app;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.evraria.app.service.MusicService;

import java.util.ArrayList;
import java.util.List;

public class EqualizerActivity extends AppCompatActivity {

    /**
     * Each effect stays null until its constructor succeeds; onDestroy releases only those that
     * were created.
     */
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;

    private SwitchMaterial switchEqualizer, switchBass, switchVirtualizer;
    private SeekBar seekBass, seekVirtualizer;
    private List<SeekBar> eqBands = new ArrayList<>();
    private List<TextView> eqLabels = new ArrayList<>();

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // finish() does not end onCreate, so setupAds still runs after a failed setup, and
        // onDestroy then destroys the ad view.
        setupEqualizer();
        setupAds();
    }

    private void setupAds() {
        LinearLayout adContainer = findViewById(R.id.ad_container_eq);
        // Without the container no ad is made and adView stays null, which the lifecycle methods
        // check for.
        if (adContainer != null) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(AdSize.BANNER);
            adContainer.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    private void setupEqualizer() {
        MusicService service = MusicService.getInstance();
        if (service == null || service.getPlayer() == null) {
            Toast.makeText(this, "Play a song first to use equalizer", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The session id ties all three effects to that one player's output.
        int sessionId = service.getPlayer().getAudioSessionId();

        try {
            equalizer = new Equalizer(0, sessionId);
            equalizer.setEnabled(true);

            bassBoost = new BassBoost(0, sessionId);
            bassBoost.setEnabled(true);

            virtualizer = new Virtualizer(0, sessionId);
            virtualizer.setEnabled(true);

            setupUI();
        } catch (Exception e) {
            Toast.makeText(this, "Equalizer not supported on this device",
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void setupUI() {
        switchEqualizer = findViewById(R.id.switch_eq);
        switchBass = findViewById(R.id.switch_bass);
        switchVirtualizer = findViewById(R.id.switch_virtualizer);
        seekBass = findViewById(R.id.seek_bass);
        seekVirtualizer = findViewById(R.id.seek_virtualizer);

        // The layout has five band bars, and these arrays map band index i to its bar and label
        // ids.
        int[] bandSeekIds = { R.id.seek_band_0, R.id.seek_band_1,
                R.id.seek_band_2, R.id.seek_band_3, R.id.seek_band_4 };
        int[] bandLabelIds = { R.id.tv_band_0, R.id.tv_band_1,
                R.id.tv_band_2, R.id.tv_band_3, R.id.tv_band_4 };

        short numBands = equalizer.getNumberOfBands();
        short[] bandRange = equalizer.getBandLevelRange();

        // A device with 10 bands shows only its first 5; with 3 bands, bars 3 and 4 keep their
        // layout state and get no listener.
        for (int i = 0; i < Math.min(numBands, 5); i++) {
            SeekBar seekBar = findViewById(bandSeekIds[i]);
            TextView label = findViewById(bandLabelIds[i]);

            if (seekBar != null && label != null) {
                // The center frequency is in milliHertz, so /1000 gives Hz, and integer division
                // rounds down in the kHz label: 3600000 mHz becomes 3600 Hz and shows "3kHz".
                int freq = equalizer.getCenterFreq((short) i) / 1000;
                label.setText(freq >= 1000 ? (freq / 1000) + "kHz" : freq + "Hz");

                // The bar runs from 0 to max minus min, so a level range of -1500 to 1500
                // millibels gives a bar of 0 to 3000, and level 0 sits at progress 1500.
                seekBar.setMax(bandRange[1] - bandRange[0]);
                seekBar.setProgress(equalizer.getBandLevel((short) i) - bandRange[0]);

                final int band = i;
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user moves are applied, so the setProgress calls during setup do
                        // not write levels back.
                        if (fromUser) {
                            // Adding the minimum back undoes the offset: progress 1500 in a
                            // -1500..1500 range sets level 0.
                            equalizer.setBandLevel((short) band,
                                    (short) (progress + bandRange[0]));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar sb) {}
                    @Override public void onStopTrackingTouch(SeekBar sb) {}
                });
            }
        }

        switchEqualizer.setChecked(true);
        // Turning the switch off only disables the effect; band levels are kept for when it is
        // turned back on.
        switchEqualizer.setOnCheckedChangeListener((b, checked) -> equalizer.setEnabled(checked));

        // Both strength effects take 0 to 1000, so the bar maps one-to-one and 500 is the middle.
        seekBass.setMax(1000);
        seekBass.setProgress(500);
        // The effect starts at the strength the bar shows.
        bassBoost.setStrength((short) 500);
        seekBass.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser) bassBoost.setStrength((short) progress);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        switchBass.setChecked(true);
        switchBass.setOnCheckedChangeListener((b, checked) -> bassBoost.setEnabled(checked));

        seekVirtualizer.setMax(1000);
        seekVirtualizer.setProgress(500);
        virtualizer.setStrength((short) 500);
        seekVirtualizer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser) virtualizer.setStrength((short) progress);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        switchVirtualizer.setChecked(true);
        switchVirtualizer.setOnCheckedChangeListener((b, checked) -> virtualizer.setEnabled(checked));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad view follows the activity lifecycle, resuming here and pausing in onPause.
        if (adView != null) adView.resume();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        // The effects hold native resources on the player's audio session, so they end with this
        // screen.
        if (equalizer != null) equalizer.release();
        if (bassBoost != null) bassBoost.release();
        if (virtualizer != null) virtualizer.release();
        super.onDestroy();
    }
}
