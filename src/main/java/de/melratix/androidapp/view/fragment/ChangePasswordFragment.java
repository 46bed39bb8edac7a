/*
 * Lets the user change their account password from three text fields. onViewCreated sends an
 * analytics screen view and looks up the widgets. onActivityCreated then attaches this fragment as
 * the click listener for them, so it must run after the lookups. onClick dispatches on the pressed
 * button. Accept checks the fields in order and, only when all are filled and the new password
 * matches its confirmation, sends the request on a worker thread, reports the outcome with a toast
 * and navigates to AccountDetailsFragment, which Cancel does without sending anything. The clear
 * buttons empty their own field.
 */
package de.melratix.androidapp.view.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.solo.v2.android.R;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.view.fragment.base.MelratixFragment;

import javax.inject.Inject;

import main.Main;

public class ChangePasswordFragment extends MelratixFragment implements View.OnClickListener {

    /**
     * These view fields stay null until onViewCreated assigns them, so onClick and
     * onActivityCreated depend on it having run first.
     */
    Button btnAccept, btnCancel;
    RelativeLayout relEditCurrent, relEditNew, relEditConfirm;
    EditText etCurrent, etNew, etConfirm;
    Button btnClearCurrent, btnClearNew, btnClearConfirm;
    /**
     * Supplied by injection: onClick takes the access token from auth and sends the parameter map
     * through api.
     */
    @Inject AuthenticationManager auth;
    @Inject MelratixApi api;

    @Override
    public void onResume() {
            super.onResume();

            // update action bar title
            getActivity().setTitle(R.string.change_password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Analytics here is a screen view; the Accept path logs a separate event from the
            // worker thread.
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getMelratixBaseActivity());
            Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
            t.setScreenName("Change Password");
    		// Advertising id collection is switched on only when this flag equals exactly 1; any
    		// other value leaves it at the tracker's default.
    		if(Main.GoogleAnalyticsShouldEnalbeAdId == 1){t.enableAdvertisingIdCollection(true);}		
            t.send(new HitBuilders.ScreenViewBuilder().build());

            // Each lookup casts to the widget type the layout is expected to hold; a different
            // type in the layout would throw ClassCastException here.
            btnAccept = (Button)view.findViewById(R.id.btnAccept);
            btnCancel = (Button)view.findViewById(R.id.btnCancel);
            etCurrent = (EditText)view.findViewById(R.id.etCurrent);
            etNew = (EditText)view.findViewById(R.id.etNew);
            etConfirm = (EditText)view.findViewById(R.id.etConfirm);
            btnClearCurrent = (Button)view.findViewById(R.id.btnCurrentClear);
            btnClearNew = (Button)view.findViewById(R.id.btnNewClear);
            btnClearConfirm = (Button)view.findViewById(R.id.btnConfirmClear);
            relEditCurrent = (RelativeLayout) view.findViewById(R.id.relEditCurrent);
            relEditNew = (RelativeLayout) view.findViewById(R.id.relEditNew);
            relEditConfirm = (RelativeLayout) view.findViewById(R.id.relEditConfirm);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Listeners are attached here because onViewCreated has already run and found the
            // buttons.
            btnAccept.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            btnClearCurrent.setOnClickListener(this);
            btnClearNew.setOnClickListener(this);
            btnClearConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {

            if(view == btnAccept || view == btnCancel){
                    // Sized for up to four keys with one value each: the access token plus the
                    // three password fields. On Cancel the map is built but never sent.
                    Multimap<String, String> map = ArrayListMultimap.create(4, 1);
                    map.put("access_token", auth.getAccessToken());
                    if(view == btnAccept){
                            // done records how far validation got: 0 with no current password, 1
                            // with only current, 2 with current and new, and 3 when all three are
                            // filled and new equals confirmation. Only 3 leads to the request.
                            int done = 0;
                            // Prepending "" turns the Editable into a String, so equals compares
                            // the typed text rather than the object.
                            if(!(""+etCurrent.getText()).equals("")){
                                    map.put("current_password", ""+etCurrent.getText());
                                    done = 1;						

                                    if(!(""+etNew.getText()).equals("")){
                                            map.put("new_password", ""+etNew.getText());
                                            done = 2;						

                                            if(!(""+etConfirm.getText()).equals("")){
                                                    String strNew = ""+etNew.getText();
                                                    String strConfirm = ""+etConfirm.getText();

                                                    // The comparison is exact and case sensitive: new
                                                    // "abc" with confirmation "abC" shows the mismatch
                                                    // toast, leaves done at 2 and the request is never
                                                    // sent.
                                                    if(strNew.equals(strConfirm)){
                                                            map.put("new_password_confirmation", ""+etConfirm.getText());
                                                            done = 3;						
                                                    }else{
                                                            Toast.makeText(getActivity(), "Password confirmation does not match with new password", Toast.LENGTH_SHORT).show();
                                                    }
                                            }else{
                                                    Toast.makeText(getActivity(), "Please confirm your new password", Toast.LENGTH_SHORT).show();
                                            }
                                    }else{
                                            Toast.makeText(getActivity(), "Please enter a new password", Toast.LENGTH_SHORT).show();
                                    }
                            }else{
                                    Toast.makeText(getActivity(), "Please enter your current password", Toast.LENGTH_SHORT).show();
                            }
                            if(done == 3){
                                    // The API call runs on its own thread so the network request
                                    // does not block the UI thread.
                                    Thread t = new Thread(){

                                            @Override
                                            public void run(){
                                                    // Looper.prepare gives this worker thread its own
                                                    // message queue.
                                                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                                                    try
                                                    {
                                                            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getActivity());
                                                            Tracker t = analytics.newTracker(Main.GoogleAnalyticsID);
                                                            if(Main.GoogleAnalyticsShouldEnalbeAdId == 1){t.enableAdvertisingIdCollection(true);}		
                                                            t.send(new HitBuilders.EventBuilder()
                                                                            .setCategory("Event")
                                                                            .setAction("Button Click")
                                                                            .setLabel("Update Password")				       
                                                                            .build());
                                                            // Runs synchronously on the worker thread; result is
                                                            // read later inside the Runnable on the UI thread.
                                                            final Boolean result = api.updatePassword(map);

                                                            // Toasts are shown on the UI thread, so the outcome
                                                            // is posted there. By then the fragment transaction
                                                            // below has usually been committed, because nothing
                                                            // waits for this thread.
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                            if(result){
                                                                                    Toast.makeText(getActivity(), "Password Successfully Changed", Toast.LENGTH_SHORT).show();
                                                                            }else{					
                                                                                    Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.generic_error), Toast.LENGTH_SHORT).show();
                                                                            }					
                                                                    }
                                                            });
                                                                    
                                                    }
                                                    catch(Exception e)
                                                    {
                                                            // Display a toast notification if an exception occurred during our api call
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.generic_error), Toast.LENGTH_SHORT).show();
                                                            }
                                                            });
                                                    }
                                            }
                                    };
                                    // start returns at once; the navigation below proceeds without
                                    // waiting for the request to finish.
                                    t.start();	
                            }else{
                                    // On any validation failure the screen stays open with the
                                    // toast shown, so the user can correct the fields.
                                    return;
                            }
                            //go back to AccountDetailsFragment   				
                            String fragmentClassName = AccountDetailsFragment.class.getName();									
                            final FragmentActivity activity = 	getMelratixBaseActivity();									
                            // A new AccountDetailsFragment instance is created each time rather
                            // than an existing one being reused.
                            Fragment frag = Fragment.instantiate(activity, fragmentClassName);									
                            // Replaces the container's content with slide animations for enter,
                            // exit and the matching back navigation. Adding the transaction to the
                            // back stack under the class name lets Back undo the replacement.
                            activity.getSupportFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                                            .replace(R.id.fragment_container, frag)
                                            .addToBackStack(fragmentClassName)
                                            .commit();	
                    }else{
                            //go back to AccountDetailsFragment   				
                            String fragmentClassName = AccountDetailsFragment.class.getName();									
                            // Cancel navigates the same way as a successful Accept but sends no
                            // request.
                            final FragmentActivity activity = 	getMelratixBaseActivity();									
                            Fragment frag = Fragment.instantiate(activity, fragmentClassName);									
                            activity.getSupportFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                                            .replace(R.id.fragment_container, frag)
                                            .addToBackStack(fragmentClassName)
                                            .commit();	

                    }

            }
            else if(view == btnClearCurrent)
            {
                    // Each clear button empties only its paired field and does not touch the other
                    // two.
                    etCurrent.setText("");
            }
            else if(view == btnClearNew)
            {
                    etNew.setText("");
            }
            else if(view == btnClearConfirm)
            {
                    etConfirm.setText("");
            }

    }
}
