/*
 * Shows a Notification on its own screen and acts on its button. createLaunchIntent packs the
 * notification's title, text, button label and button URL into intent extras; onCreate reads the
 * first three into the views, and onClick reads the URL from the same intent to decide what
 * NotificationLogic opens. Intents must carry these extra keys, so starting this activity through
 * createLaunchIntent keeps both sides in step.
 */
package de.melratix.androidapp.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solo.v2.android.R;

import domain.models.Notification;

import javax.inject.Inject;

import logic.NotificationLogic;

public class NotificationActivity extends MelratixBaseActivity2 implements View.OnClickListener {

    @Inject NotificationLogic notificationLogic;

    public static Intent createLaunchIntent(Context activityContext, Notification notification) {
        Intent intent = new Intent(activityContext, NotificationActivity.class);
        intent.putExtra("notification_title", notification.title);
        intent.putExtra("notification_text", notification.copy);
        intent.putExtra("notification_button_text", notification.button);
        intent.putExtra("notification_button_url", notification.buttonUrl);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification);
        Intent intent = getIntent();
        String title = intent.getStringExtra("notification_title");
        String text = intent.getStringExtra("notification_text");
        String buttonText = intent.getStringExtra("notification_button_text");

        TextView titleView = (TextView) findViewById(R.id.title);
        TextView textView = (TextView) findViewById(R.id.message);
        Button button = (Button) findViewById(R.id.button);

        titleView.setText(title);
        textView.setText(text);
        button.setText(buttonText);
        button.setOnClickListener(this);
    }

    @Override public void onClick(View view) {
        Intent intent = getIntent();
        String buttonUrl = intent.getStringExtra("notification_button_url");
        // The constant-first equals handles a null URL, which then goes to the
        // openApplicationViaUrl branch.
        if ("action:start_migration".equals(buttonUrl)) {
            this.notificationLogic.openApplicationViaPackageName(this);
        } else {
            this.notificationLogic.openApplicationViaUrl(buttonUrl, this);
        }
    }
}
