/*
 * Wraps a plain-text share intent. The constructor builds an ACTION_SEND intent once, and
 * ShowShareDialog launches the system chooser for it from the stored context. The subject extra is
 * added only when non-null, and a non-null url is appended to the text after a space.
 */
package de.melratix.androidapp.view.fragment;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public class MyShareDialogFragment {
	
	private Context ctx = null;
	private Intent shareIntent = null;
	private List<Intent> intentList  = null;
	
	 public MyShareDialogFragment(Context context, String subject, String text, String url) 
	    {
	        ctx = context;
	        // For example, text "Hi" with url "u" gives "Hi u"; a null url sends the text alone.
	        shareIntent = createShareIntent(subject, ( url != null ?  text + " " + url : text ));
	    }

	 public void ShowShareDialog(String title)
	    {
	        ctx.startActivity(Intent.createChooser(shareIntent,title));
	    }
	 

	 private Intent createShareIntent(String subject, String text) 
	    {
	        Intent share = new Intent(android.content.Intent.ACTION_SEND);
	        
	        if(subject != null) { share.putExtra(android.content.Intent.EXTRA_SUBJECT,subject); }
	        
	        share.putExtra(android.content.Intent.EXTRA_TEXT, text);
	        
	        share.setType("text/plain");
	        
	        return share;
	    }
	 
}
