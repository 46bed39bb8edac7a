/*
 * Hosts a single alert dialog in a title-less activity and finishes the activity once the dialog
 * goes away. onCreate reads the dialog type from the launching intent, builds the matching
 * AlertDialogFragment and shows it under the type's fragment tag; a missing or unknown type
 * finishes the activity at once. Button taps reach the activity through
 * OnDialogFragmentClickListener and are handed to the enum constant's sendResultToWidgetService.
 * Dismissal arrives through OnDialogFragmentDismissListener and ends the activity.
 */
package de.melratix.androidapp.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Window;

public class WidgetAlertDialogActivity extends FragmentActivity implements WidgetDefinitions.OnDialogFragmentClickListener, WidgetDefinitions.OnDialogFragmentDismissListener {
    /**
     * Each constant pairs a fragment tag with its own result handler. Callers put the constant's
     * name, not its tag, in the launching intent.
     */
    public enum DialogType {
        TEST("dialog_test") {
            @Override
            public void sendResultToWidgetService(Context context, int whichButton, String extraString, Object extraObject) {
                
            }
        },
        ;
            
        private String mDialogFragmentTag;
        
        private DialogType(String dialogFragmentTag) {
            mDialogFragmentTag = dialogFragmentTag;
        }
        
        public String getDialogFragmentTag() {
            return mDialogFragmentTag;
        }
        
        public abstract void sendResultToWidgetService(Context context, int whichButton, String extraString, Object extraObject);
    }
    
    /**
     * Set in onCreate before any dialog is shown, and read when a button is clicked.
     */
    private DialogType mDialogType;
    private String mExtraString;
    private Object mExtraObject;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Requested before any content is added, as window features must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getIntent().getExtras();
        // The extra must hold an enum constant name such as "TEST". valueOf throws on an unknown
        // or null name, and the catch turns that into simply closing the activity.
        if ( null!=args && args.containsKey("extra_dialog_type") ) {
            try {
                mDialogType = DialogType.valueOf( args.getString("extra_dialog_type") );
            } catch ( Throwable throwable ) {
                finish();
                return;
            }
            DialogFragment dialogFragment = null;
            // A constant without a case leaves dialogFragment null, and the activity then finishes
            // below.
            switch ( mDialogType ) {
            case TEST:
                dialogFragment = AlertDialogFragment.newInstance(this, "Test dialog", "Test message", "POSITIVE", "NEGATIVE");
                break;
            default:
                break;
            }
            if ( null!=dialogFragment ) {
                showDialog( dialogFragment, mDialogType.getDialogFragmentTag() );
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
    
    @Override
    public void onDialogFragmentClick(DialogFragment dialogFragment, DialogInterface dialog, int which) {
        // The button constant (BUTTON_POSITIVE or BUTTON_NEGATIVE) and the stored extras go to the
        // type's handler. The alert dialog then dismisses itself, which finishes the activity via
        // onDialogFragmentDismiss.
        mDialogType.sendResultToWidgetService(this, which, mExtraString, mExtraObject);
    }
    
    @Override
    public void onDialogFragmentDismiss(DialogFragment dialogFragment, DialogInterface dialog) {
        finish();
    }
    
    private void showDialog(DialogFragment dialog, String dialogTag) {
        FragmentManager fm = getSupportFragmentManager();
        try {
            // Flushes queued transactions so that a fragment added just before can be found by
            // findFragmentByTag; a failure here is ignored.
            fm.executePendingTransactions();
        } catch ( Throwable throwable ) {}
        String tag = dialogTag!=null ? dialogTag : "dialog_unknown"; 
        Fragment prev = fm.findFragmentByTag(tag);
        // An existing dialog with the same tag is dismissed first, so at most one dialog per tag
        // is shown. dismissAllowingStateLoss avoids an exception if the activity's state has
        // already been saved.
        if ( null!=prev && prev instanceof DialogFragment ) {
            ( (DialogFragment) prev ).dismissAllowingStateLoss();
        }
        dialog.show(fm, tag);
    }
    
    public static class AlertDialogFragment extends DialogFragment {
        /**
         * Null texts are left out of the arguments, and onCreateDialog then omits the title,
         * message or button they would have filled.
         */
        public static AlertDialogFragment newInstance(Context context, String title, String msg, String buttonPositive, String buttonNegative) {
            AlertDialogFragment dlg = new AlertDialogFragment();
            Bundle args = new Bundle();
            if ( null!=title ) args.putString( "title", title );
            if ( null!=msg ) args.putString( "message", msg );
            if ( null!=buttonPositive ) args.putString( "button_positive", buttonPositive );
            if ( null!=buttonNegative ) args.putString( "button_negative", buttonNegative );
            dlg.setArguments(args);
            return dlg;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder( activity );
            
            Bundle args = getArguments();
            if ( args.containsKey("title") ) {
                builder.setTitle( args.getString("title") );
            }
            if ( args.containsKey("message") ) {
                builder.setMessage( args.getString("message") );
            }
            if ( args.containsKey("button_positive") ) {
                builder.setPositiveButton(
                    args.getString("button_positive"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener is looked up at click time rather than stored, so it
                            // always reaches the activity currently hosting the fragment.
                            WidgetDefinitions.OnDialogFragmentClickListener clickListener = getListener( WidgetDefinitions.OnDialogFragmentClickListener.class );
                            if ( null!=clickListener ) clickListener.onDialogFragmentClick(AlertDialogFragment.this, dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }
                );
            }
            if ( args.containsKey("button_negative") ) {
                builder.setNegativeButton(
                    args.getString("button_negative"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WidgetDefinitions.OnDialogFragmentClickListener clickListener = getListener( WidgetDefinitions.OnDialogFragmentClickListener.class );
                            if ( null!=clickListener ) clickListener.onDialogFragmentClick(AlertDialogFragment.this, dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    }
                );
            }
            
            return builder.create();
        }
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Dismissal is reported to the host only after the base class has handled it.
            super.onDismiss(dialog);

            WidgetDefinitions.OnDialogFragmentDismissListener dismissListener = getListener( WidgetDefinitions.OnDialogFragmentDismissListener.class );
            if ( null!=dismissListener ) dismissListener.onDialogFragmentDismiss(this, dialog);
        }
        
        /**
         * Returns the hosting activity cast to the given interface, or null when the fragment is
         * detached or the activity does not implement it; callers then skip the callback.
         */
        private <T> T getListener(Class<T> listener) {
            Activity activity = getActivity();
            return activity!=null && listener.isInstance(activity) ? listener.cast(activity) : null;
        }
    }
    
}
