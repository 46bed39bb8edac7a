/*
 * A checkbox that chooses internal or external storage for tracks and records the choice as the
 * storage_medium integer. On a toggle it first refuses external storage when none is available,
 * then stores the new medium. If a medium was already in use and the old location holds files, a
 * dialog offers to copy them. Accepting runs PrepareCopyTask to build the file list and then
 * CopyTask to move it, reporting the count. Cancelling, dismissing, a failed copy, or a
 * preparation error that cannot continue writes back the old medium and restores the box.
 */
package de.melratix.androidapp.view.fragment.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.solo.v2.android.R;

import de.melratix.androidapp.util.Preferences;
import de.melratix.androidapp.util.StorageUtils;
import de.melratix.androidapp.view.preferences.CheckBoxPreference;

import java.io.File;
import java.util.List;

class ChooseStorageLocation extends CheckBoxPreference {
    private final FragmentActivity fragmentActivity;
    /**
     * Read only for the medium in effect before a toggle; writes go through setSharedPreference
     * instead.
     */
    private final SharedPreferences sharedPreferences;

    public ChooseStorageLocation(FragmentActivity fragmentActivity, SharedPreferences sharedPreferences, String checkboxTitle, boolean checkboxChecked, boolean checkboxVisible) {
        super(
                checkboxTitle,
                fragmentActivity.getString(R.string.use_external_storage_summary),
                null,
                checkboxChecked,
                checkboxVisible);

        this.fragmentActivity = fragmentActivity;
        this.sharedPreferences = sharedPreferences;
    }


    @Override
    protected void checkChanged(final boolean newValue) {
        // This is read before setSharedPreference below overwrites it, so the None check further
        // down sees the medium that was in effect before this toggle. An unset key counts as
        // Internal.
        int currentStorageMedium = sharedPreferences.getInt("storage_medium", Preferences.StorageMedium.Internal.getValue());

        // Only turning external storage on can be refused here; turning it off never checks
        // availability.
        if (newValue && !StorageUtils.isExternalStorageAvailable(fragmentActivity)) {
            Toast.makeText(
                    fragmentActivity,
                    fragmentActivity.getString(R.string.error_no_external_storage),
                    Toast.LENGTH_LONG)
                    .show();

            // Puts the box back to unchecked and leaves the stored medium unchanged.
            setValue(false, false);
        } else {
            // The choice is stored up front, so it stands when there is nothing to copy. The
            // dialog handlers below revert it on cancel or failure.
            setSharedPreference(newValue);

            // None means no medium was in use yet, so nothing is copied and the else branch simply
            // stores the choice again.
            if (currentStorageMedium != Preferences.StorageMedium.None.getValue()) {
                // If the old location is missing or empty, no dialog appears and the choice
                // already stored stays.
                if (hasFilesToCopy(newValue)) {
                    File externalStoragePath = StorageUtils.getBaseExternalDirectory(fragmentActivity);
                    String dialogMessage = null;

                    if (newValue) {
                        // String.valueOf turns a null directory into the text "null", which gets
                        // the plain external warning. A base path containing media_rw gets the
                        // compatibility warning instead.
                        if (!String.valueOf(externalStoragePath).contains("media_rw")) {
                            dialogMessage = fragmentActivity.getString(R.string.copy_warning_external);
                        } else {
                            dialogMessage = fragmentActivity.getString(R.string.copy_warning_compatibility);
                        }
                    } else {
                        dialogMessage = fragmentActivity.getString(R.string.copy_to_internal);
                    }

                    AlertDialog.Builder copyDialogBuilder = new AlertDialog.Builder(fragmentActivity);

                    copyDialogBuilder.setTitle(fragmentActivity.getString(com.melratix.library.R.string.app_name));
                    copyDialogBuilder.setMessage(dialogMessage);

                    // Dismissing the dialog without a button, for example with the back key, is
                    // handled like Cancel: the old medium and the old box state come back.
                    copyDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setSharedPreference(!newValue);
                            setValue(!newValue, true);
                        }
                    });

                    copyDialogBuilder.setPositiveButton(
                            com.melratix.library.R.string.copy,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stores the same medium that was already written before the
                                    // dialog opened.
                                    setSharedPreference(newValue);

                                    String internalLocation = StorageUtils.getInternalDirectory(fragmentActivity).getAbsolutePath();
                                    String externalLocation = StorageUtils.getExternalDirectory(fragmentActivity).getAbsolutePath();

                                    // newValue sets the copy direction. Both roots go in, and
                                    // onSuccess receives the file list along with which root is
                                    // the source and which the destination.
                                    new PrepareCopyTask(fragmentActivity, newValue, internalLocation, externalLocation) {
                                        @Override
                                        public void onSuccess(final List<String> fileCopyList, final String sourceDirectory, final String destinationDirectory) {
                                            // We have a list of files to copy between the source and destination directories,
                                            // so copy them.
                                            new CopyTask(fragmentActivity, fileCopyList, sourceDirectory, destinationDirectory) {
                                                @Override
                                                public void onSuccess(int filesCopied, int totalFiles) {
                                                    // filesCopied and totalFiles fill the format string
                                                    // in that order, for example 12 then 15. The new
                                                    // medium is kept even when filesCopied is below
                                                    // totalFiles.
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);

                                                    builder.setTitle(fragmentActivity.getString(com.melratix.library.R.string.app_name));
                                                    builder.setMessage(String.format(fragmentActivity.getString(com.melratix.library.R.string.files_copied_successfully),
                                                            filesCopied, totalFiles));
                                                    builder.setPositiveButton(fragmentActivity.getString(com.melratix.library.R.string.okay),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                    builder.create().show();
                                                }

                                                @Override
                                                public void onError() {
                                                    // A failed copy reverts both the stored medium and
                                                    // the checkbox before the error dialog is shown.
                                                    setSharedPreference(!newValue);
                                                    setValue(!newValue, true);

                                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragmentActivity);

                                                    alertDialogBuilder.setTitle(fragmentActivity.getString(com.melratix.library.R.string.app_name));
                                                    alertDialogBuilder.setMessage(fragmentActivity.getString(com.melratix.library.R.string.copy_error));
                                                    alertDialogBuilder.setPositiveButton(
                                                            fragmentActivity.getString(com.melratix.library.R.string.okay),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                    AlertDialog alertDialog = alertDialogBuilder.create();

                                                    alertDialog.show();
                                                }
                                            }.execute();
                                        }

                                        @Override
                                        public void onError(boolean canContinue) {
                                            // When canContinue is true, the new medium is kept and
                                            // nothing is copied. Only a failure that cannot
                                            // continue rolls the choice back.
                                            if (!canContinue) {
                                                setSharedPreference(!newValue);
                                                setValue(!newValue, true);
                                            }
                                        }
                                    }.execute();
                                }
                            });
                    copyDialogBuilder.setNegativeButton(
                            R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel leaves the files where they are and returns to the
                                    // previous medium.
                                    setSharedPreference(!newValue);
                                    setValue(!newValue, true);
                                }
                            });

                    AlertDialog copyAlertDialog = copyDialogBuilder.create();

                    copyAlertDialog.show();
                }
            } else {
                setSharedPreference(newValue);
            }
        }
    }


    private boolean hasFilesToCopy(boolean newValue) {
        // The old medium is the opposite of the new choice. Turning external on (true) means the
        // files were internal, and turning it off means they were external.
        int oldStorageMedium = !newValue ? Preferences.StorageMedium.External.getValue() : Preferences.StorageMedium.Internal.getValue();
        boolean oldUseExternal = oldStorageMedium == Preferences.StorageMedium.External.getValue();

        String internalLocation = StorageUtils.getInternalDirectory(fragmentActivity).getAbsolutePath();
        String externalLocation = StorageUtils.getExternalDirectory(fragmentActivity).getAbsolutePath();

        // Old external storage is inspected only while external storage is available. Otherwise,
        // and whenever the old medium was internal, the tracks/ folder under the internal
        // directory is checked; for example, newValue true checks that internal tracks/ folder.
        File oldStorageLocation = oldUseExternal && StorageUtils.isExternalStorageAvailable(fragmentActivity)
                ? new File(externalLocation)
                : new File(internalLocation, "tracks/");

        // True only when that location exists and lists at least one entry.
        return oldStorageLocation != null
                && oldStorageLocation.exists()
                && oldStorageLocation.listFiles().length > 0;
    }

    protected void setSharedPreference(boolean newValue) {
        // Writes through the inherited preferences object, not the sharedPreferences field read in
        // checkChanged.
        SharedPreferences.Editor editor = preferences.edit();

        // false maps to Internal and true to External, and commit stores the value synchronously
        // before returning.
        if (!newValue) {
            editor.putInt("storage_medium", Preferences.StorageMedium.Internal.getValue());
        } else {
            editor.putInt("storage_medium", Preferences.StorageMedium.External.getValue());
        }

        editor.commit();
    }


}
