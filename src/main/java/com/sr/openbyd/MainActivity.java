/*
 * Builds the settings screen in code and keeps no state of its own. It first asks for location
 * permission if fine location is missing. It then lays out a dark vertical list with one radio
 * button per SomeIpHudVersion and a switch for road-name transliteration. Both controls take their
 * starting state from the "AppPrefs" preferences and write each change straight back under
 * "someip_hud_version" and "hud_transliterator_enabled", so the screen only shows and edits stored
 * values.
 */
package com.sr.openbyd;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.sr.openbyd.services.strategies.SomeIpHudVersion;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LocationHelper reads no fix without it
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Requested with code 2 only when fine location is not yet granted, and coarse
            // location is asked for in the same request.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        }

        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 50);
        layout.setBackgroundColor(0xFF151515);

        TextView versionLabel = new TextView(this);
        versionLabel.setText("SOME/IP HUD version");
        versionLabel.setTextSize(20);
        versionLabel.setTextColor(0xFF00CCFF);
        layout.addView(versionLabel);

        // With nothing saved, LAUNCHER_MAP_CN is the default and its button shows checked on first
        // launch; a saved name that matches no constant leaves every button unchecked.
        String savedVersion = prefs.getString("someip_hud_version", SomeIpHudVersion.LAUNCHER_MAP_CN.name());
        RadioGroup versions = new RadioGroup(this);
        for (SomeIpHudVersion version : SomeIpHudVersion.values()) {
            RadioButton button = new RadioButton(this);
            button.setText(version.name());
            button.setTextColor(0xFFFFFFFF);
            versions.addView(button);
            // The check is set after addView, so the group tracks the checked button and unchecks
            // it when another is picked.
            button.setChecked(version.name().equals(savedVersion));
            // The value is saved on click rather than on check change, so the setChecked call
            // above writes nothing; apply() stores it in the background.
            button.setOnClickListener(v -> prefs.edit().putString("someip_hud_version", version.name()).apply());
        }
        layout.addView(versions);

        Switch transliterator = new Switch(this);
        transliterator.setText("Transliterate road names");
        transliterator.setTextColor(0xFFFFFFFF);
        // Transliteration counts as on while no value has been stored.
        transliterator.setChecked(prefs.getBoolean("hud_transliterator_enabled", true));
        transliterator.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean("hud_transliterator_enabled", checked).apply());
        layout.addView(transliterator);

        setContentView(layout);
    }
}
