/*
 * Shows the signed-in user's profile as read-only labels, switches to an edit form, and sends
 * edited fields to the server. onViewCreated binds every widget and starts a worker thread that
 * loads personal settings through api, then fills the labels on the UI thread. onActivityCreated
 * runs after onViewCreated, logs a screen view and makes this fragment the click listener. onClick
 * is a small state machine: Edit copies labels into edit fields, and Accept or Cancel returns to
 * the labels. On Accept, non-empty fields are sent as a form multimap from another thread. The
 * date picker callback keeps the chosen date in shared fields that the Accept path reads through
 * the date label.
 */
package de.melratix.androidapp.view.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.domain.PersonalSettings;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;

import javax.inject.Inject;

import main.Main;

public class MyProfileFragment extends MelratixFragment implements View.OnClickListener {

	Button btnEdit;
	Button btnAccept;
	Button btnCancel;
	Button btnClearUsername;
	Button btnClearFirstName;
	Button btnClearSurname;
	Button btnClearEmail;
	Button btnClearCity;
	Button btnClearCountry;
	Button btnClearBirthday;
	Button btnClearMessage;
	TextView tvUsername;
	TextView tvFirstName;
	TextView tvSurname;
	TextView tvEmail;
	TextView tvCity;
	TextView tvCountry;
	TextView tvBirthday;
	TextView tvGender;
	TextView tvMessage;
	EditText etUsername;
	EditText etFirstName;
	EditText etSurname;
	EditText etEmail;
	EditText etCity;
	EditText etCountry;
	EditText etBirthday;
	EditText etMessage;
	RelativeLayout relEditUsername;
	RelativeLayout relEditFirstName;
	RelativeLayout relEditSurname;
	RelativeLayout relEditEmail;
	RelativeLayout relEditCity;
	RelativeLayout relEditCountry;
	RelativeLayout relEditBirthday;
	RelativeLayout relEditGender;
	RelativeLayout relEditMessage;
	RadioGroup rgGender;
	RadioButton rbMale;
	RadioButton rbFemale;
	
	@Inject
	MelratixApi api;
	@Inject
	AuthenticationManager auth;

	/**
	 * Written by the loading worker thread and read only inside the Runnable it posts to the UI
	 * thread, so reads happen after the write.
	 */
	PersonalSettings personalSettings ;
	
	
	/**
	 * Last date chosen in the picker, as DatePickerDialog reports it, with pMonth zero-based;
	 * these fields also seed the next dialog.
	 */
	private int pYear;
	private int pMonth;
	private int pDay;
	
    private TextView pDisplayDate;
    private Button pPickDate;
    /**
     * Two-digit month and day strings rebuilt by updateDisplay on each pick.
     */
    private String strpMonth;
    private String strpDay;
    
    /**
     * Runs on each confirmed pick: it stores the date, reformats the label and then toasts it, and
     * the toast reads the label, so the order matters.
     */
    private DatePickerDialog.OnDateSetListener pDateSetListener =
    		new DatePickerDialog.OnDateSetListener() {

    		public void onDateSet(DatePicker view, int year, 
    				int monthOfYear, int dayOfMonth) {
    			pYear = year;
    			pMonth = monthOfYear;
    			pDay = dayOfMonth;
    			updateDisplay();		
    			displayToast();
    		}
    };
    private void updateDisplay() {
		// the picker's month is zero-based
		if(((pMonth+1)+"").length()==1 ){
			strpMonth = "0"+(pMonth+1);
		} else{
			strpMonth = (pMonth+1)+"";
		}
		// The day is already one-based, so it is padded directly: 7 becomes "07" and 15 stays
		// "15".
		if((pDay+"").length()==1){
			strpDay = "0"+pDay;
		} else{
			strpDay = pDay+"";
		}
    	// The result looks like year/MM/DD with a trailing space; on Accept this exact text
    	// becomes the birthday label and the user[birthday] value.
    	pDisplayDate.setText(
                new StringBuilder()
                        .append(pYear).append("/")
                        .append(strpMonth).append("/")
                        .append(strpDay).append(" "));
    }
    private void displayToast() {
    	// Shows whatever updateDisplay just wrote into pDisplayDate, so it must be called after
    	// it.
    	Toast.makeText(getActivity(), new StringBuilder().append("Date choosen is ").append(pDisplayDate.getText()),Toast.LENGTH_SHORT).show();
    }

    
    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title is restored when returning from another screen.
        getActivity().setTitle(R.string.my_profile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	return inflater.inflate(R.layout.my_profile, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnEdit = (Button) view.findViewById(R.id.btnEdit);
        btnAccept = (Button) view.findViewById(R.id.btnAccept);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        
        tvUsername = (TextView) view.findViewById(R.id.tvUsername);
        tvFirstName = (TextView) view.findViewById(R.id.tvFirstname);
        tvSurname = (TextView) view.findViewById(R.id.tvSurname);  
        tvEmail = (TextView) view.findViewById(R.id.tvEmail); 
        tvCity = (TextView) view.findViewById(R.id.tvCity); 
        tvCountry = (TextView) view.findViewById(R.id.tvCountry); 
        tvBirthday = (TextView) view.findViewById(R.id.tvBirthday); 
        tvGender = (TextView) view.findViewById(R.id.tvGender); 
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        
        etUsername = (EditText) view.findViewById(R.id.etUsername);
        // Username and email can't be edited; on Accept their fields only refresh the labels and
        // are never put into the request map.
        etUsername.setEnabled(false);
        etFirstName = (EditText) view.findViewById(R.id.etFirstname);      
        etSurname= (EditText) view.findViewById(R.id.etSurname);  
        etEmail= (EditText) view.findViewById(R.id.etEmail);
        etEmail.setEnabled(false);
        etCity= (EditText) view.findViewById(R.id.etCity); 
        etCountry= (EditText) view.findViewById(R.id.etCountry);  
        etMessage= (EditText) view.findViewById(R.id.etMessage);

        btnClearUsername= (Button) view.findViewById(R.id.btnUsernameClear);
        btnClearFirstName= (Button) view.findViewById(R.id.btnFirstNameClear);
        btnClearSurname= (Button) view.findViewById(R.id.btnSurnameClear);
        btnClearEmail= (Button) view.findViewById(R.id.btnEmailClear);
        btnClearCity= (Button) view.findViewById(R.id.btnCityClear);
        btnClearCountry= (Button) view.findViewById(R.id.btnCountryClear);
        btnClearMessage= (Button) view.findViewById(R.id.btnMessageClear);

        relEditUsername = (RelativeLayout) view.findViewById(R.id.relEditUsername);
        relEditFirstName = (RelativeLayout) view.findViewById(R.id.relEditFirstname);
        relEditSurname = (RelativeLayout) view.findViewById(R.id.relEditSurname);
        relEditEmail = (RelativeLayout) view.findViewById(R.id.relEditEmail);
        relEditCity = (RelativeLayout) view.findViewById(R.id.relEditCity);
        relEditCountry = (RelativeLayout) view.findViewById(R.id.relEditCountry);
        relEditBirthday = (RelativeLayout) view.findViewById(R.id.relEditBirthday);
        relEditGender = (RelativeLayout) view.findViewById(R.id.relEditGender);
        relEditMessage = (RelativeLayout) view.findViewById(R.id.relEditMessage);
        
        rgGender = (RadioGroup) view.findViewById(R.id.radioGroupGender);
        rbMale= (RadioButton) view.findViewById(R.id.radioGroupButtonMale);
        rbFemale= (RadioButton) view.findViewById(R.id.radioGroupButtonFemale);

        pDisplayDate = (TextView) view.findViewById(R.id.displayDate);
        pPickDate = (Button) view.findViewById(R.id.pickDate);


		// Captured before the thread starts because getActivity() can return null once the
		// fragment is detached.
		final Activity activity = getActivity();
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();

				// Network read off the UI thread; the result is shared with the Runnable below
				// through the personalSettings field.
				personalSettings = api.getPersonalSettings();
				
				// Views may only be changed on the UI thread, so the loaded values are posted back
				// to it.
				activity.runOnUiThread(new Runnable() {
		            public void run() {
		            	// Each label sits in its own try, so one failure leaves only that label
		            	// unchanged and the rest still fill; a null personalSettings, for example,
		            	// throws NullPointerException here.
		            	try{
		            		tvUsername.setText(auth.getUser().getUsername());
		            		}catch(Exception ex){}
		            	try{
		            		tvFirstName.setText(personalSettings.getFirstname());
		            	}catch(Exception ex){}
		            	try{
		            		tvSurname.setText(personalSettings.getSurname());
		            	}catch(Exception ex){}
		            	try{
		            		tvEmail.setText(auth.getUser().getEmail());
		            	}catch(Exception ex){}
		            	try{
		            		tvCity.setText(personalSettings.getCity());
		            	}catch(Exception ex){}
		            	try{
		            		tvCountry.setText(personalSettings.getCountry());
		            	}catch(Exception ex){}
		            	try{
		            		tvBirthday.setText(personalSettings.getBirthday());
		            	}catch(Exception ex){}
		            	
		            	
		            	try{
		            		// Any value other than exactly "male", including "Male", shows Female
		            		// and checks rbFemale; a null gender throws and leaves both radios as
		            		// they were.
		            		if(personalSettings.getGender().equals("male")){ 
		            			tvGender.setText("Male");
		            			rbMale.setChecked(true);
		            		}else{
		            			tvGender.setText("Female");
		            			rbFemale.setChecked(true);
		            		}
		            	}catch(Exception ex){}
		            	
		            	try{
		            		tvMessage.setText(personalSettings.getMessage());
		            	}catch(Exception ex){}
		            }
		        });
			
			}
		};
		
		t.start();
		
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	    // Screen-view hit, with advertising-id collection only when the flag equals 1.
	    GoogleAnalytics analytics=GoogleAnalytics.getInstance(getMelratixBaseActivity());
		Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
		   	    
		t.setScreenName("Profile");
		if(Main.GoogleAnalyticsShouldEnalbeAdId==1){
			t.enableAdvertisingIdCollection(true);
		}
	    t.send(new HitBuilders.ScreenViewBuilder().build());
        
        // Listeners are attached here, after onViewCreated has bound every widget they refer to.
        btnEdit.setOnClickListener(this);
        btnAccept.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnClearUsername.setOnClickListener(this);
        btnClearFirstName.setOnClickListener(this);
        btnClearSurname.setOnClickListener(this);
        btnClearEmail.setOnClickListener(this);
        btnClearCity.setOnClickListener(this);
        btnClearCountry.setOnClickListener(this);
        btnClearMessage.setOnClickListener(this);

        pPickDate.setOnClickListener(this);
        rbMale.setOnClickListener(this);
        rbFemale.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
       
      // Checked on its own rather than in the chain below; the dialog opens on the last picked
      // date held in pYear, pMonth and pDay.
      if (view == pPickDate) {
		DatePickerDialog dpd = new DatePickerDialog(getActivity(),
					pDateSetListener,
					pYear, pMonth, pDay);
			dpd.show();
		}
      
		// Edit mode copies the current labels into the inputs; the birthday goes into the date
		// label, not an EditText, and the gender radios keep the state set while loading.
		if(view == btnEdit){
			
			etUsername.setText(tvUsername.getText());
			etFirstName.setText(tvFirstName.getText());
			etSurname.setText(tvSurname.getText());
			etEmail.setText(tvEmail.getText());
			etCity.setText(tvCity.getText());
			etCountry.setText(tvCountry.getText());
			pDisplayDate.setText(tvBirthday.getText());
			etMessage.setText(tvMessage.getText());
			
		        btnEdit.setVisibility(View.GONE);
		        btnAccept.setVisibility(View.VISIBLE);
		        btnCancel.setVisibility(View.VISIBLE);
		        
				tvUsername.setVisibility(View.GONE);
				tvFirstName.setVisibility(View.GONE);
				tvSurname.setVisibility(View.GONE);		
				tvEmail.setVisibility(View.GONE);	
				tvCity.setVisibility(View.GONE);
				tvCountry.setVisibility(View.GONE);		        
				tvBirthday.setVisibility(View.GONE);
				tvGender.setVisibility(View.GONE);
				tvMessage.setVisibility(View.GONE);
				
				relEditUsername.setVisibility(View.VISIBLE);
				relEditFirstName.setVisibility(View.VISIBLE);
				relEditSurname.setVisibility(View.VISIBLE);
				relEditEmail.setVisibility(View.VISIBLE);
				relEditCity.setVisibility(View.VISIBLE);
				relEditCountry.setVisibility(View.VISIBLE);
				relEditBirthday.setVisibility(View.VISIBLE);
				relEditGender.setVisibility(View.VISIBLE);
				relEditMessage.setVisibility(View.VISIBLE);

				
		}else if(view == btnAccept || view == btnCancel){
		        
			// Sized for 3 keys with 1 value each, but it grows as needed; the token is added for
			// Cancel too, though only Accept sends the map.
			final Multimap<String, String> map = ArrayListMultimap.create(3, 1);
			map.put("access_token", auth.getAccessToken());
		        
			if(view == btnAccept){
				
				
				// `+""` turns the Editable into a String; empty inputs are skipped, so they
				// neither blank the label nor reach the request, and an old value can't be cleared
				// this way.
				if(!(etUsername.getText()+"").equals("")){
					tvUsername.setText(etUsername.getText());
				}
				if(!(etFirstName.getText()+"").equals("")){
					tvFirstName.setText(etFirstName.getText());
					map.put("user[firstname]", etFirstName.getText()+"");
				}
				if(!(etSurname.getText()+"").equals("")){
					tvSurname.setText(etSurname.getText());
					map.put("user[lastname]", etSurname.getText()+"");
				}
				if(!(etEmail.getText()+"").equals("")){
					tvEmail.setText(etEmail.getText());
				}
				if(!(etCity.getText()+"").equals("")){
					tvCity.setText(etCity.getText());
					map.put("user[city]", etCity.getText()+"");
				}
				if(!(etCountry.getText()+"").equals("")){
					tvCountry.setText(etCountry.getText());
					map.put("user[country]", etCountry.getText()+"");
				}
				if(!(pDisplayDate.getText()+"").equals("")){
					tvBirthday.setText(pDisplayDate.getText());
					map.put("user[birthday]", pDisplayDate.getText()+"");
				}
				// Gender is always sent: when rbMale is not checked, including when neither radio
				// is, the value is "female".
				if(rbMale.isChecked()){
					tvGender.setText("Male");
					map.put("user[gender]", "male");
				} else{
					tvGender.setText("Female");
					map.put("user[gender]", "female");
				}
				if(!(etMessage.getText()+"").equals("")){
					tvMessage.setText(etMessage.getText());
					map.put("user[profile_message]", etMessage.getText()+"");					
				}

				// Labels are already updated before the upload, and the result of
				// updatePersonalSettings is not read, so the screen shows the edits even if the
				// request fails.
				final Activity activity = getActivity();
				Thread t = new Thread() {
					public void run() {
						Looper.prepare();
						
					    // The analytics event is sent before the update call on the same worker
					    // thread.
					    GoogleAnalytics analytics=GoogleAnalytics.getInstance(activity);
						Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
						if(Main.GoogleAnalyticsShouldEnalbeAdId==1){
							t.enableAdvertisingIdCollection(true);
						}
					    t.send(new HitBuilders.EventBuilder()     
					        .setCategory("Event")
					        .setAction("Profile")
					        .setLabel("Update")         
					        .build());
						
						api.updatePersonalSettings(map);
					
					
					}
				};
				
				t.start();
		    }
			
			
			
			// Accept and Cancel both return to display mode; Cancel leaves the labels as they were
			// because edits only lived in the inputs.
			btnEdit.setVisibility(View.VISIBLE);
	        btnAccept.setVisibility(View.GONE);
	        btnCancel.setVisibility(View.GONE);
	        
			tvUsername.setVisibility(View.VISIBLE);
			tvFirstName.setVisibility(View.VISIBLE);
			tvSurname.setVisibility(View.VISIBLE);	
			tvEmail.setVisibility(View.VISIBLE);
			tvCity.setVisibility(View.VISIBLE);
			tvCountry.setVisibility(View.VISIBLE);		        
			tvBirthday.setVisibility(View.VISIBLE);
			tvGender.setVisibility(View.VISIBLE);
			tvMessage.setVisibility(View.VISIBLE);

			relEditUsername.setVisibility(View.GONE);
			relEditFirstName.setVisibility(View.GONE);
			relEditSurname.setVisibility(View.GONE);
			relEditEmail.setVisibility(View.GONE);
			relEditCity.setVisibility(View.GONE);
			relEditCountry.setVisibility(View.GONE);
			relEditBirthday.setVisibility(View.GONE);	
			relEditGender.setVisibility(View.GONE);
			relEditMessage.setVisibility(View.GONE);
					
			
		}
		
		
		// Clear buttons only empty an input; since Accept ignores empty inputs, a cleared field
		// keeps its previous label and server value.
		if (view == btnClearUsername){
			etUsername.setText("");
		} else if (view == btnClearFirstName){
			etFirstName.setText("");
		} else if (view == btnClearSurname){
			etSurname.setText("");
		} else if (view == btnClearEmail){
			etEmail.setText("");
		} else if (view == btnClearCity){
			etCity.setText("");
		} else if (view == btnClearCountry){
			etCountry.setText("");
		} else if (view == btnClearBirthday){
			etBirthday.setText("");
		} else if (view == btnClearMessage){
			etMessage.setText("");
		}
		
    }

}
