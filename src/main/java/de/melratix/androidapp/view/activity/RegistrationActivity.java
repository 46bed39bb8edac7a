/*
 * Registration form that sends a Google Analytics screen view, turns the terms and privacy phrases
 * in the terms label into links, and validates the fields when the register button is pressed.
 * InputValidation runs every check in turn and sets an error on each failing field. Only if none
 * failed does it call ApiValidation. The shared flag is then reset, so the next press starts
 * clean.
 */
package de.melratix.androidapp.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solo.v2.android.R;

import java.util.regex.Pattern;

import main.Main;

public class RegistrationActivity extends Activity {
	
	Button btnRegister;		
	EditText etUsername, etPassword, etConfirmPassword, etEmail, etMobileNumber;
	CheckBox cbNewsletter, cbTerms;
	TextView tvTerms;
	boolean InputValidationSuccess = true;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_layout);
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
		// Set screen name.
		t.setScreenName("Registration");
		
		// Without braces the condition covers only the enable call; the screen view below is sent
		// either way.
		if (Main.GoogleAnalyticsShouldEnalbeAdId == 1)
		t.enableAdvertisingIdCollection(true);	

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		tvTerms = (TextView) findViewById(R.id.tvTerms);

		// Create the Pattern using the String to Linkify
		Pattern termsMatcher = Pattern.compile("Terms and Conditions");

		String termsUrl = "https://www.streaming-service.example/za/terms?";

		Linkify.addLinks(tvTerms, termsMatcher, termsUrl);

		Pattern privacyMatcher = Pattern.compile("Privacy Policy");

		String privacyUrl = "https://www.streaming-service.example/za/terms/privacy/";

		Linkify.addLinks(tvTerms, privacyMatcher, privacyUrl);
		
		btnRegister = (Button) findViewById(R.id.btnRegister);		
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etMobileNumber = (EditText) findViewById(R.id.etMobileNumber);
		cbNewsletter = (CheckBox) findViewById(R.id.cbNewsletter);
		cbTerms = (CheckBox) findViewById(R.id.cbTerms);
		// The terms box stays out of touch focus until validation needs it to show an error;
		// checking the box undoes that and clears the error.
		cbTerms.setFocusableInTouchMode(false);
		
		cbTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
				cbTerms.setFocusableInTouchMode(false);
				cbTerms.setError(null);
				}
				
			}
		});
		
		
	}
	
	public void RegisterClick(View view) {
		InputValidation();
	}
	
	public void BackClicked(View view) {
		// Runs the platform back handling, then finishes the activity explicitly.
		super.onBackPressed();
		finish();
	}
	
    public void InputValidation() {
    	// The bounds are inclusive: 3 and 15 characters pass, 2 or 16 fail. No check returns
    	// early, so one press marks every failing field.
    	if(etUsername.getText().length() < 3 || etUsername.getText().length() > 15)
		{
			etUsername.setError("Username should be between 3 & 15 Characters");
			InputValidationSuccess = false;
		}
	
    	if(TextUtils.isEmpty(etEmail.getText()) || !Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches()) {			
			etEmail.setError("Invalid Email Address Format");
			InputValidationSuccess = false;			
    	}
    	
    	// A 10-character number must start with 0 and an 11-character number with 27; any other
    	// length fails. For example, 0123456789 passes, 1123456789 fails the prefix check, and a
    	// 9-character number fails on length.
    	if (etMobileNumber.getText().length() != 11) {    		
    		
    		if (etMobileNumber.getText().length() == 10) {

    			if (!etMobileNumber.getText().toString().substring(0, 1).equals("0")) {
    				
    				etMobileNumber.setError("Mobile Numbers that are 10 Characters in length should start with a '0'");
    				InputValidationSuccess = false;
    			}
    			
    		}    		
    		else {
    			etMobileNumber.setError("Mobile Number should be either 10 or 11 characters in length");
				InputValidationSuccess = false;
    		}
    	}
    	else {
    		if (!etMobileNumber.getText().toString().substring(0, 2).equals("27")) {
				
				etMobileNumber.setError("Mobile Numbers that are 11 Characters in length should start with a '27'");
				InputValidationSuccess = false;
			}
    	}
    	    	
    	if (etPassword.getText().length() < 6) {    		
			etPassword.setError("Password should be at least 6 characters");
			InputValidationSuccess = false;    		
    	}
    	    	
    	if (!etPassword.getText().toString().equals(etConfirmPassword.getText().toString())) {
    		etConfirmPassword.setError("Passwords do not match");
			InputValidationSuccess = false;
		}
    	
    	if (!cbTerms.isChecked()) {
    		// A TextView shows its error popup while it has focus, so the box is made focusable
    		// for the popup to appear.
    		cbTerms.setFocusableInTouchMode(true);
    		cbTerms.setError("Please accept our 'Terms and Conditions' & 'Privacy Policy'");    		
    		InputValidationSuccess = false;
    	}
    	
    	if (InputValidationSuccess) {
    		ApiValidation();
    	}
    	
    	// Reset so that a later press is judged only on its own checks.
    	InputValidationSuccess = true;
    	
    }

	public void ApiValidation() {
	}
	
}
