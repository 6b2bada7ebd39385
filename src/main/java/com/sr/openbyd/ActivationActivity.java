/*
 * Puts the app behind a one-time activation code. onCreate first asks for storage permission, then
 * goes straight to MainActivity when DeviceUtils reports an existing activation. Otherwise it
 * builds a dark vertical layout in code that shows the 16-character device ID, a Telegram button,
 * a code field and an Activate button. TelegramListener handles the first button and
 * ActivationListener the second; on a correct code, ActivationListener calls back into launchMain.
 */
package com.sr.openbyd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asked before the activation check, since isActivated also looks for marker files on
        // external storage.
        PermissionHelper.requestStoragePermission(this);

        SharedPreferences prefs = getSharedPreferences("OpenBYDPrefs", MODE_PRIVATE);
        // Skip the activation screen if already activated
        if (DeviceUtils.isActivated(this)) {
            launchMain();
            // Without this return, onCreate would go on to build and set the layout on an activity
            // that launchMain has already finished.
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 50);
        layout.setBackgroundColor(0xFF151515);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = new TextView(this);
        title.setText("Nimbus Tech");
        title.setTextSize(28);
        title.setTextColor(0xFF00CCFF);
        title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Activation Required\n");
        subtitle.setTextSize(14);
        subtitle.setTextColor(0xFF888888);
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(subtitle);

        TextView instructions1 = new TextView(this);
        instructions1.setText("\nYour Device ID");
        instructions1.setTextColor(0xFF888888);
        instructions1.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(instructions1);

        // DeviceUtils pads or cuts the ID to exactly 16 characters, and ActivationListener
        // recomputes the same value on each click to derive the expected code.
        String deviceId = DeviceUtils.getDeviceId(this);

        TextView idText = new TextView(this);
        idText.setText(deviceId);
        idText.setTextSize(20);
        idText.setTextColor(0xFFFFFFFF);
        idText.setBackgroundColor(0xFF222222);
        idText.setGravity(Gravity.CENTER_HORIZONTAL);
        idText.setPadding(20, 20, 20, 20);
        layout.addView(idText);

        TextView instructions = new TextView(this);
        instructions.setText("\nCopy this ID and send it to @example_activation_bot on Telegram to get your activation code.\n");
        instructions.setTextColor(0xFF888888);
        instructions.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(instructions);

        Button telegramButton = new Button(this);
        telegramButton.setText("Open Telegram Bot");
        telegramButton.setBackgroundColor(0xFF00CCFF);
        telegramButton.setTextColor(0xFFFFFFFF);
        layout.addView(telegramButton);

        telegramButton.setOnClickListener(new TelegramListener(this));

        TextView inputLabel = new TextView(this);
        inputLabel.setText("\nHave a code? Enter it below:");
        inputLabel.setTextColor(0xFF888888);
        inputLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(inputLabel);

        EditText codeInput = new EditText(this);
        // The hint is display text only; ActivationListener compares the trimmed input with a
        // decimal number string, not a dashed pattern.
        codeInput.setHint("XXXX-XXXX-XXXX-XXXX");
        codeInput.setTextColor(0xFFFFFFFF);
        codeInput.setHintTextColor(0xFF888888);
        codeInput.setGravity(Gravity.CENTER_HORIZONTAL);
        codeInput.setBackgroundColor(0xFF222222);
        codeInput.setPadding(20, 20, 20, 20);
        layout.addView(codeInput);

        View spacer = new View(this);
        // Full-width spacer, 32 pixels tall, between the code field and the Activate button.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 32));
        layout.addView(spacer);

        Button activateButton = new Button(this);
        activateButton.setText("Activate");
        activateButton.setBackgroundColor(0xFF00CCFF);
        activateButton.setTextColor(0xFFFFFFFF);
        layout.addView(activateButton);

        // The listener keeps the EditText and reads its text on each click, so it checks whatever
        // is typed at click time.
        activateButton.setOnClickListener(new ActivationListener(this, codeInput, prefs));

        setContentView(layout);
    }

    /**
     * Public so ActivationListener can call it after a correct code; finish removes this screen,
     * so Back from MainActivity does not return to it.
     */
    public void launchMain() {
        Intent intent = new Intent(ActivationActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
