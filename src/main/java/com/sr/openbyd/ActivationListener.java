/*
 * Checks the code typed on the activation screen. The expected value is the decimal absolute
 * hashCode of the 16-character device ID, and it is compared with the trimmed input. A match saves
 * the activation through DeviceUtils and opens the main screen; any other input shows a short
 * toast and leaves the screen open.
 */
package com.sr.openbyd;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class ActivationListener implements View.OnClickListener {

    private final ActivationActivity activity;
    private final EditText editText;
    private final SharedPreferences prefs;

    public ActivationListener(ActivationActivity activity, EditText editText, SharedPreferences prefs) {
        this.activity = activity;
        this.editText = editText;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View v) {
        String deviceId = DeviceUtils.getDeviceId(activity);

        // The expected code is derived from the device ID
        String correctCode = String.valueOf(Math.abs(deviceId.hashCode()));

        String enteredCode = editText.getText().toString().trim();

        if (enteredCode.equals(correctCode)) {
            // Persist the activation to SharedPreferences and files
            DeviceUtils.setActivated(activity);
            // Saved before launching, so the next onCreate skips straight past activation.
            activity.launchMain();
        } else {
            Toast.makeText(activity, "Invalid Code", Toast.LENGTH_SHORT).show();
        }
    }
}
