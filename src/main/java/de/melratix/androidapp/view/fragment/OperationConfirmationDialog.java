/*
 * Builds a confirmation alert whose texts and operation travel in the fragment arguments, so
 * onCreateDialog can rebuild it from them alone. newInstance writes four keys and onCreateDialog
 * reads the same keys back; renaming one on either side breaks the dialog.
 */
package de.melratix.androidapp.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.view.fragment.base.MelratixDialogFragment;

/**
 * Asks before an operation runs. The confirm button hands the operation on to an
 * OperationProgressDialog; cancel only closes this dialog.
 */
public class OperationConfirmationDialog extends MelratixDialogFragment
{
    public static OperationConfirmationDialog newInstance(int titleResId, int messageResId, int confirmResId, TwoStageOperation operation)
    {
        OperationConfirmationDialog frag = new OperationConfirmationDialog();
        // Sized for the four values stored below.
        Bundle args = new Bundle(4);
        args.putInt("title", titleResId);
        args.putInt("message", messageResId);
        args.putInt("confirm", confirmResId);
        // The operation must be Serializable to go into the arguments; the confirm click takes it
        // back from here.
        args.putSerializable("operation", operation);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Final so that the click listener below can read the operation from these arguments.
        final Bundle args = getArguments();

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(args.getInt("message"))
                .setPositiveButton(args.getInt("confirm"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Confirming passes the stored operation to a new progress dialog shown on
                        // the host activity.
                        OperationProgressDialog.newInstance((TwoStageOperation) args.getSerializable("operation")).show(getMelratixBaseActivity());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
