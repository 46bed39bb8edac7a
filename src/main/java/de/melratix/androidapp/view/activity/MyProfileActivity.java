/*
 * Puts the dashboard layout inside the Facebook-capable base activity; the injected collaborators
 * it declares match LoginActivity's, but onCreate is the only method defined here.
 */
package de.melratix.androidapp.view.activity;

import Permissions.PermissionPolicy;

import android.os.Bundle;
import android.view.View;

import com.facebook.Request;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DownloadDb;
import de.melratix.androidapp.model.db.MyMusicDb;

import events.Bus;

import javax.inject.Inject;

import logic.LoginLogic;
import logic.NotificationLogic;
import logic.PermissionsLogic;

import online.Connectivity;

import settings.UiSettings;

/**
 * Only sets the dashboard layout; all other behaviour comes from MelratixBaseFbActivity.
 */
public class MyProfileActivity extends MelratixBaseFbActivity {
    Request fbUserRequest = null;
    @Inject Connectivity connectivity;
    @Inject LoginLogic loginLogic;
    @Inject NotificationLogic notificationLogic;
    @Inject MelratixApi api;
    @Inject MyMusicDb myMusicDb;
    @Inject Bus bus;
    @Inject UiSettings uiSettings;
    @Inject MyMusicManager myMusicManager;
    @Inject DownloadDb downloadDb;
    @Inject PermissionPolicy permissions;
    @Inject PermissionsLogic permissionsLogic;

    private ImmutableList<View> keyboardShownHiddenViews = ImmutableList.of();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set after super.onCreate, so the base class's setup runs before the
        // dashboard views exist.
        setContentView(R.layout.dashboard);
    }

}
