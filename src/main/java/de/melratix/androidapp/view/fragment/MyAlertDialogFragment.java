package de.melratix.androidapp.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import de.melratix.androidapp.view.fragment.base.MelratixDialogFragment;

/**
 * A plain alert: a title, a message and an OK button that closes it.
 */
public class MyAlertDialogFragment extends MelratixDialogFragment
{
    public static MyAlertDialogFragment newInstance(int titleResId, String message)
    {
        MyAlertDialogFragment frag = new MyAlertDialogFragment();
        Bundle args = new Bundle(2);
        args.putInt("title", titleResId);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The message id is kept as it is and read as a string only when the dialog is built.
     */
    public static MyAlertDialogFragment newInstance(int titleResId, int messageResId)
    {
        MyAlertDialogFragment frag = new MyAlertDialogFragment();
        Bundle args = new Bundle(2);
        args.putInt("title", titleResId);
        args.putInt("messageId", messageResId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        String message = args.containsKey("message") ? args.getString("message") : getString(args.getInt("messageId"));

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
