/*
 * Runs a TwoStageOperation through MyMusicManager while this progress dialog is showing, then
 * reports the result and closes itself. newInstance stores the operation in the fragment
 * arguments. onStart reads it back and starts an OperationTask, whose call does the work;
 * onSuccess or onException then shows the operation's message, if it has one, and dismisses the
 * dialog.
 */
package de.melratix.androidapp.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import de.melratix.androidapp.model.MyMusicManager;
import de.melratix.androidapp.model.TwoStageOperation;
import de.melratix.androidapp.util.DaggerAsyncTask;
import de.melratix.androidapp.util.Injector;

import events.Bus;

import javax.inject.Inject;

public class OperationProgressDialog extends TaskProgressDialog
{
    @Inject MyMusicManager myMusicManager;
    @Inject Bus bus;

    /**
     * Created on the first onStart only, so later onStart calls on the same instance do not run
     * the operation again.
     */
    private OperationTask operationTask;

    public static OperationProgressDialog newInstance(TwoStageOperation operation)
    {
        OperationProgressDialog frag = new OperationProgressDialog();
        Bundle args = new Bundle(1);
        // The key must match the one read back in onStart.
        args.putSerializable("operation", operation);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (operationTask == null)
        {
            operationTask = new OperationTask(getActivity(), (TwoStageOperation) getArguments().getSerializable("operation"));
            operationTask.execute();
        }
    }


    public class OperationTask extends DaggerAsyncTask<Void>
    {
        private final TwoStageOperation operation;

        /**
         * The application context must implement Injector; the operation gets its dependencies
         * here, before call runs.
         */
        public OperationTask(Context context, TwoStageOperation operation)
        {
            super(context);
            this.operation = operation;

            ((Injector) context.getApplicationContext()).inject(operation);
        }

        @Override
        public Void call() throws Exception
        {
            OperationProgressDialog.this.myMusicManager.executeOperation(operation);
            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) throws Exception
        {
            int messageId = operation.getSuccessMessageId();
            // -1 marks an operation with no success message; the dialog is dismissed either way.
            if (messageId != -1)
            {
                Toast.makeText(OperationProgressDialog.this.getActivity(), messageId, Toast.LENGTH_SHORT).show();
            }

            OperationProgressDialog.this.dismiss();
        }

        @Override
        protected void onException(Exception e)
        {
            // Failure messages use LENGTH_LONG, unlike the short success toast; -1 again means no
            // message.
            int messageId = operation.getFailureMessageId();
            if (messageId != -1)
            {
                Toast.makeText(OperationProgressDialog.this.getActivity(), messageId, Toast.LENGTH_LONG).show();
            }

            OperationProgressDialog.this.dismiss();
        }
    }
}
