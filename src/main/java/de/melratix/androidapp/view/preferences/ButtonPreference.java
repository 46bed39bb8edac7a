/*
 * A preference row whose widget is a text button. Each time the adapter binds the inflated widget
 * layout, the label and click listener given at construction are set on the button.
 */
package de.melratix.androidapp.view.preferences;

import android.view.View;
import android.widget.Button;

import com.google.common.base.Preconditions;
import com.solo.v2.android.R;

/**
 * A settings entry with a text label on its left and a button at its right.
 * 
 */
public class ButtonPreference extends Preference {
    private final String buttonText;
    private final View.OnClickListener onClickListener;

    public ButtonPreference(final String title, final String description,
            final String labelText, final View.OnClickListener onClickListener) {
        // The preference name is null, so nothing is saved for this row.
        super(title, description, null, R.layout.preference_widget_button);

        buttonText = labelText;
        // A null listener fails here rather than at bind time.
        this.onClickListener = Preconditions.checkNotNull(onClickListener);
    }

    @Override
    public void bindView(final View view) {
        final Button button = (Button) view.findViewById(R.id.buttonWidget);
        button.setText(buttonText);
        button.setOnClickListener(onClickListener);
    }
}
