/*
 * Builds one row view per Preference for a list. Each row shows or hides its title and summary
 * depending on whether they are null. The preference receives the shared SharedPreferences, and
 * its widget layout, if any, is inflated into the row's widget frame and passed to bindView. The
 * adapter's size is taken from the list at construction.
 */
package de.melratix.androidapp.view.preferences;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.sacklist.SackOfViewsAdapter;
import com.solo.v2.android.R;

import java.util.ArrayList;

/**
 * A simple list adapter to show PreferenceEntries in a list.
 * The View for these entries is generated from the layout "R.layout.preference".
 */
@Deprecated
public class PreferenceAdapter extends SackOfViewsAdapter {

    private final LayoutInflater inflater;
    private final SharedPreferences preferences;
    private final ArrayList<Preference> preferenceList;

    public PreferenceAdapter(final LayoutInflater inflater,
                             final SharedPreferences preferences, final ArrayList<Preference> preferenceList) {
        super(preferenceList.size());

        this.inflater = inflater;
        this.preferences = preferences;
        this.preferenceList = preferenceList;
    }

    @Override
    protected View newView(final int position, final ViewGroup parent) {
        final Preference item = preferenceList.get(position);
        // Set before bindView so that compound-button rows can read and save their stored value.
        item.setPreferences(preferences);

        final View view = inflater.inflate(R.layout.preference, parent, false);

        final TextView titleText = (TextView) view.findViewById(R.id.title);
        if (item.getTitle() != null) {
            titleText.setText(item.getTitle());
        } else {
            titleText.setVisibility(View.GONE);
        }

        final TextView descriptionText = (TextView) view.findViewById(R.id.summary);
        if (item.getSummary() != null) {
            descriptionText.setText(item.getSummary());
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        final View relativeView = view.findViewById(R.id.relativeContent);
        final ViewGroup widgetFrame = (ViewGroup) view.findViewById(R.id.widget_frame);

        // With neither text present, the text block is removed and weight 1 lets the widget frame
        // fill the row's width.
        if (item.getTitle() == null && item.getSummary() == null) {
            relativeView.setVisibility(View.GONE);
            widgetFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        if (widgetFrame != null) {
            if (item.getWidgetLayoutId() != 0) {
                // Inflating with the frame as root attaches the widget and returns the frame
                // itself, so bindView looks up the button by id within the frame.
                final View widgetView = inflater.inflate(item.getWidgetLayoutId(), widgetFrame);
                item.bindView(widgetView);
            } else {
                widgetFrame.setVisibility(View.GONE);
            }
        }

        return view;
    }

}
