/*
 * Password-reset screen that first checks the entered email is not empty and that the device is
 * online. A background thread then asks the API to validate the address, and either requests a new
 * password or reports the address as invalid. Every dialog from that thread is posted back with
 * runOnUiThread. A successful request shows a dialog whose OK finishes the screen; a failed
 * request or any exception shows a generic error and leaves the form open. On create the screen
 * also sends a Google Analytics screen view and can show a logged-out notice.
 */
package de.melratix.androidapp.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ImmutableList;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.fragment.MyAlertDialogFragment;

import javax.inject.Inject;

import main.Main;

import online.Connectivity;

public class RequestPasswordActivity extends MelratixBaseActivity2 implements View.OnClickListener {
    @Inject
    MelratixApi api;

    @Inject
    Connectivity connectivity;

    EditText emailText;
    Button requestButton;

    ImageView logo;

	Activity activity = this;

    public RequestPasswordActivity() {
        super(false);
    }

    private ImmutableList<View> keyboardShownHiddenViews = ImmutableList.of();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_password);

		// A new tracker is made on each onCreate, so recreating the activity sends another screen
		// view.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
		// Set screen name.
		t.setScreenName("Request Password");
		
		if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
		t.enableAdvertisingIdCollection(true);	

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

        // show a message if launched after a logout
        if (getIntent().getIntExtra("loggedout", 0) == 1) {
            MyAlertDialogFragment.newInstance(R.string.login_failed_dialog_title, R.string.login_failed_dialog_not_allowed_message).show(this);

            // remove the extra so the user won't see it again
            getIntent().removeExtra("loggedout");
        }

        emailText = (EditText) findViewById(R.id.email);
        requestButton = (Button) findViewById(R.id.btn_request);

        logo = (ImageView) findViewById(R.id.logo);
        // The test uses the counter's old value, so the toast appears on the 12th tap; the count
        // then starts again from zero, and nothing else changes.
        logo.setOnClickListener(new View.OnClickListener() {
            private int clickCount = 0;

            @Override
            public void onClick(View v) {
                if (clickCount++ > 10) {
                    clickCount = 0;
                    Toast.makeText(RequestPasswordActivity.this, "Advanced mode enabled.", Toast.LENGTH_LONG).show();
                }
            }
        });

        requestButton.setOnClickListener(this);

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {


        // This listener is set only on the request button, and the check keeps any other view from
        // starting a request.
        if (v == requestButton) {
            // String.valueOf turns the editable text into a plain string; it is final so the
            // worker thread can read it.
            final String email = String.valueOf(emailText.getText());


            boolean error = false;

            // Only emptiness is checked here, so text made of spaces or a malformed address goes
            // on to the API.
            if (email.length() == 0) {
                emailText.setError(getString(R.string.email_is_required));
                error = true;
            }
           

            if (!error) {
                // Hides the soft keyboard before any request or dialog follows.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailText.getWindowToken(),
                        0);

                // When offline, no request is made and the no-internet dialog is shown instead.
                if (connectivity.isOnline()) {


                	// The API calls block, so they run on their own thread, and any UI work from
                	// it goes through runOnUiThread.
                	Thread t = new Thread() {
                	    public void run() {
                	        //request password
                	        Looper.prepare(); //For Preparing Message Pool for the child Thread
                	        try {                                             

                	            Log.i("Request Password Here 1","Request Password Here 1");                	            
                	            
                	            boolean valid = api.validateEmail(email);
                	            
                	            Log.i("Request Password Here 1","Request Password Here 2");
                	            
              		          // A false result from validateEmail leads to the password request; a
              		          // true result shows the invalid-email dialog instead.
              		          if (!valid) {
              		        	  
                	        		Log.i("Request Password Here 1","Request Password Here 3");
                	        
              		        		Log.i("Send Email","Send Email");
              		        		
              		        		Log.i("Request Password Here 1","Request Password Here 4");
              		        		
              		        		boolean success = api.requestPassword(email);
              		        		
              		        		Log.i("Request Password Here 1","Request Password Here 5");

              		        		// The success dialog is posted only after requestPassword succeeds; a failed request
              		        		// (false also on network or server errors) shows the generic error.
              		        		if (success) {
              		        			
              		        		Log.i("Request Password Here 1","Request Password Here 6");
              		        		runOnUiThread(new Runnable() {
              		                    public void run() {
              		                       // OK on this dialog closes the screen (see showDialog).
              		                       showDialog(getString(R.string.password_request_success_message));
              		                                    }
              		                  });
              		        			

              		        		} else {
              		        		runOnUiThread(new Runnable() {
              		        		    public void run() {
              		        		        MyAlertDialogFragment.newInstance(R.string.request_password_dialog_title, R.string.generic_error).show(RequestPasswordActivity.this);
              		        		    }
              		        		});
              		        		}
              		        		
              		          } else {
              		        	  
              		        		runOnUiThread(new Runnable() {
              		                    public void run() {
              		                       showDialog2(getString(R.string.email_validation_failed_message));
              		                                    }
              		                  });
              		        		
              		        		Log.i("Show Popup","Show Popup");              		        		
              		          }


                	        } catch (Exception e) {
                	            Log.i("Call Exception",""+e);
                	            runOnUiThread(new Runnable() {
                	                public void run() {
                	                    MyAlertDialogFragment.newInstance(R.string.request_password_dialog_title, R.string.generic_error).show(RequestPasswordActivity.this);
                	                }
                	            });
                	        }
                	    }
                	};
                	t.start();
                	                	
                } else {
                    String message = getString(R.string.login_failed_dialog_no_internet_message);
                    MyAlertDialogFragment.newInstance(R.string.login_failed_dialog_no_internet_title, message).show(this);
                }
            }
        }
    }
    
    /**
     * OK finishes the activity, returning to whatever screen launched it.
     */
    private void showDialog(String msg){ 
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.request_password_dialog_title)); 
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            finish();
            }});
        AlertDialog dialog = builder.create();
        dialog.show();
        }
    
    /**
     * Unlike showDialog, OK only dismisses the dialog and keeps the form open, so the address can
     * be corrected.
     */
    private void showDialog2(String msg){ 
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Invalid Email"); 
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
        	
            }});
        AlertDialog dialog = builder.create();
        dialog.show();
        }

}
