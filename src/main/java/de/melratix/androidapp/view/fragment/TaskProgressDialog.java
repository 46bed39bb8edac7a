package de.melratix.androidapp.view.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.solo.v2.android.R;

import de.melratix.androidapp.util.DaggerAsyncTask;
import de.melratix.androidapp.view.fragment.base.MelratixDialogFragment;

/**
 * A progress dialog that shows a message while one DialogTask runs. The task is started when the
 * dialog is first shown, and the task dismisses the dialog itself (through progressDialog or
 * MelratixDialogFragment.hideDialogs) when it is done. OperationProgressDialog builds on it.
 */
public class TaskProgressDialog extends MelratixDialogFragment
{
    private DialogTask task;

    /**
     * The task cannot go into the arguments, so it is kept in a field of the retained fragment.
     */
    public static TaskProgressDialog newInstance(DialogTask task, int messageResId)
    {
        TaskProgressDialog frag = new TaskProgressDialog();
        Bundle args = new Bundle(1);
        args.putInt("message", messageResId);
        frag.setArguments(args);
        frag.task = task;
        task.progressDialog = frag;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its state across configuration changes, so a task is not
        // started a second time after a rotation.
        setRetainInstance(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The field is cleared before execute, so the task runs once per fragment instance.
        if (task != null)
        {
            DialogTask dialogTask = task;
            task = null;
            dialogTask.execute();
        }
    }

    /**
     * Shows the "message" argument; without one, as for OperationProgressDialog, R.string.working.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(getArguments().getInt("message", R.string.working)));
        dialog.setIndeterminate(true);

        return dialog;
    }

    /**
     * A task run under a TaskProgressDialog. progressDialog is set by newInstance, before the task
     * is executed.
     */
    public static abstract class DialogTask extends DaggerAsyncTask<Void>
    {
        protected TaskProgressDialog progressDialog;

        public DialogTask(Context context)
        {
            super(context);
        }
    }
}
