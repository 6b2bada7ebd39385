/*
 * A click handler that opens the activation bot's web address with an ACTION_VIEW intent from the
 * given activity, and shows a short toast instead of failing when no installed app handles that
 * address.
 */
package com.sr.openbyd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

class TelegramListener implements View.OnClickListener {

    private final Activity activity;

    public TelegramListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_activation_bot"));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app can open Telegram", Toast.LENGTH_SHORT).show();
        }
    }
}
