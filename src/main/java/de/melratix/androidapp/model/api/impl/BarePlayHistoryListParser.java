/*
 * Reads a play-history response object and returns the track ids found under "playings" as longs.
 * Inside the "playings" array, each "track" object's "id" text is appended to the static vector
 * PlayHistoryTrackId. That vector is cleared at the start of every parse, so afterwards it holds
 * the ids of the latest call as strings. The strings are then converted one by one into the
 * returned list.
 */
package de.melratix.androidapp.model.api.impl;

import android.util.Log;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BarePlayHistoryListParser extends ApiParser<ImmutableList<Long>> {
     
	  public static String TAG = "BarePlayHistoryListParser";
	  
	  public static Vector<String> PlayHistoryTrackId = new Vector<String>();
	  
	  
	  @Override
	  public ImmutableList<Long> parse(JsonParser parser) throws ParserException, IOException {
		
	    
		  // Clearing first makes the static vector hold only this response's ids. Every instance
		  // and every call shares this one vector.
		  PlayHistoryTrackId.clear();
	    try
	    {

	      expect(parser, JsonToken.START_OBJECT);

	      while(parser.nextToken() == JsonToken.FIELD_NAME)
	      {
	        // grab the current field name
	    	String field_name = parser.getCurrentName();
	      
	        parser.nextToken();

	        if("playings".equals(field_name))
	        {
	        	// Tokens are walked until the array closes. Only a current name of "track" starts
	        	// the inner scan, which reads up to that object's END_OBJECT.
	        	while(parser.nextToken() != JsonToken.END_ARRAY)
	  	      	{
	          		String field_name2 = parser.getCurrentName();

	        		if("track".equals(field_name2))
	        		{
	        			while(parser.nextToken() != JsonToken.END_OBJECT)
	        			{
	        				String field_name3 = parser.getCurrentName();
	        			
	        				if("id".equals(field_name3))
	        				{
	        					PlayHistoryTrackId.add(parser.getText());				      	        					
	        				}
	        				
	        			}
	        				
	        		}
	        		
	        	 // Consumes one further token on every pass, after any inner scan has finished.
	        	 parser.nextToken();
	        	}
	        }
	       }
	    }
	    catch(Exception e)
	    {
	      // malformed input: keep the ids collected so far
	    }
	    
	    List<Long> tracks = new ArrayList<Long>();

	  //convert and save track ids to Long type ArrayList 
	        for(int x=0;x<PlayHistoryTrackId.size();x++)
	        {
	          try
	          {
	            // Long.parseLong throws NumberFormatException for non-numeric or out-of-range
	            // text, such as "12a" or a value above Long.MAX_VALUE. Such ids are logged and
	            // dropped, so the result can be shorter than the vector.
	            tracks.add(Long.parseLong(PlayHistoryTrackId.get(x)));         
	                
	          }
	          catch(Exception ex)
	          {
	         	Log.i(TAG,"Exception",ex);           
	          }
	        }
	        
	    return ImmutableList.copyOf(tracks);
	  }  
	}
