/*
 * Dialog that asks for one line of text and publishes it on the event bus. newInstance stores an
 * input id, hint, prompt and accept-button title as arguments. onViewCreated shows the prompt,
 * pre-fills and selects the hint, and wires the buttons. accept hides the keyboard, posts a
 * ValueAcceptedEvent with the text and input id, then dismisses. The accept button stays enabled
 * only while the box holds non-blank text.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.solo.v2.android.R;

import de.melratix.androidapp.view.fragment.base.MelratixDialogFragment;

public class InputDialogFragment extends MelratixDialogFragment implements TextWatcher
{
    /**
     * Pairs the entered text with the caller's inputId, so a subscriber can tell which dialog the
     * value came from.
     */
    public static class ValueAcceptedEvent
    {
        public final String value;
        public final int    inputId;

        public ValueAcceptedEvent(String value, int inputId)
        {
            this.value = value;
            this.inputId = inputId;
        }
    }

    protected EditText inputBox;
    protected Button   cancelButton;
    protected Button   createButton;

    public static InputDialogFragment newInstance(int inputId, String hint, String prompt, String acceptTitle)
    {
        InputDialogFragment frag = new InputDialogFragment();
        Bundle args = new Bundle(4);

        args.putInt("inputId", inputId);
        args.putString("hint", hint);
        args.putString("prompt", prompt);
        args.putString("acceptTitle", acceptTitle);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onMelratixCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        Dialog dialog = getDialog();
        // Asks for the soft keyboard to be shown as soon as the dialog window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        return inflater.inflate(R.layout.input_dialog_frag, container, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance, with its arguments and fields, across activity re-creation
        // such as rotation.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();

        TextView titleView = (TextView) view.findViewById(R.id.titleView);
	
        titleView.setText(arguments.getString("prompt"));

        inputBox = (EditText) view.findViewById(R.id.inputBox);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        createButton = (Button) view.findViewById(R.id.createButton);
        String initialTitle = arguments.getString("hint");
        
        inputBox.setText(initialTitle);
        // Selects the whole pre-filled hint so that typing replaces it; a null hint gives an empty
        // selection at 0.
        inputBox.setSelection(0, initialTitle == null ? 0 : initialTitle.length());
        
        // This initial check only tests for null or empty, so a hint of spaces enables the button
        // until the first edit, after which afterTextChanged applies the trimmed check.
        createButton.setEnabled(!Strings.isNullOrEmpty(initialTitle));
        createButton.setText(getArguments().getString("acceptTitle"));

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        createButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                accept();
            }
        });

        inputBox.addTextChangedListener(this);
        
        inputBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	
        	// Any editor action, such as the keyboard's done key, only hides the keyboard;
        	// returning true marks it handled, and nothing is accepted here.
        	InputMethodManager imm = (InputMethodManager)inputBox.getContext().getSystemService(
                   Context.INPUT_METHOD_SERVICE);
                //hide/close keyboard
        	imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                return true;
            }
        });
        
        
    }

    private void accept()
    {
    	//hide keyboard
    	InputMethodManager imm = (InputMethodManager)inputBox.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

    	// The keyboard is hidden before dismiss, while the input box still has its window token.
    	imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
    	
        doAccept();
        dismiss();
    }

    /**
     * Protected so subclasses can change what accepting does; this version posts the raw,
     * untrimmed text.
     */
    protected void doAccept()
    {
        bus.post(new ValueAcceptedEvent(String.valueOf(inputBox.getText()), getArguments().getInt("inputId")));
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public void afterTextChanged(Editable s)
    {
        // Any edit clears an error shown on the box.
        inputBox.setError(null);
        // Trimming makes "  a " enable the button and "   " disable it.
        if(s.toString().trim().length() > 0)
        {
            createButton.setEnabled(true);
        }
        else
        {
            createButton.setEnabled(false);
        }
    }
}
