/*
 * Builds CountrySettings from a JSON document read fully into memory. The guest username defaults
 * to an empty string. The "facebook_connect_za" block supplies the enabled flag plus the read and
 * write permission lists. If that block lacks "required_permissions", both lists are empty. If the
 * block itself is missing, enabled is false and both lists are empty as well. Only the Reader
 * overload is implemented.
 */
package de.melratix.androidapp.model.api.impl;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.domain.CountrySettings;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;
import domain.parsers.SimpleParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import org.codehaus.jackson.JsonParser;

import util.IO;
import util.json.JSONArray;
import util.json.JSONObject;

public class CountrySettingsParser extends ApiParser<CountrySettings> implements SimpleParser<CountrySettings> {
  @Override
  public CountrySettings parse(Reader reader) throws ParserException, IOException {
    final String jsonString = IO.loadIntoString(reader);
    final JSONObject jsonObject = new JSONObject(jsonString);
    final String usernameForGuest = jsonObject.optString("username_for_guest", "");

    final CountrySettings settings;
    final JSONObject facebookConnect = jsonObject.optJSONObject("facebook_connect_za");
    if(facebookConnect != null) {
      final boolean enabled = facebookConnect.optBoolean("enabled", false);
      final JSONObject requiredPermissions = facebookConnect.optJSONObject("required_permissions");

      if(requiredPermissions != null) {
        
        // The read permissions are copied into a vector so "email" can be appended when absent.
        // For example, ["x","y"] becomes ["x","y","email"], while a list already holding "email"
        // stays unchanged, with no duplicate.
        Vector<String> PermissionsVector = new Vector<String>();
    	    
    	ImmutableList.Builder<String> readPermissions = asImmutableList(requiredPermissions.optJSONArray("read_permissions"));
    	PermissionsVector.addAll(readPermissions.build());
        if (!PermissionsVector.contains("email")) {
            PermissionsVector.add("email");            
        }
        	    
        // Write permissions pass through unchanged, with no "email" added.
        ImmutableList.Builder<String> writePermissions = asImmutableList(requiredPermissions.optJSONArray("write_permissions"));
        ImmutableList<String> newReadPermissions = ImmutableList.copyOf(PermissionsVector);  
        settings = new CountrySettings(enabled, newReadPermissions, writePermissions.build(), usernameForGuest);
      }
      else {
        settings = new CountrySettings(enabled, ImmutableList.<String>of(), ImmutableList.<String>of(), usernameForGuest);
      }
    }
    else {
      settings = new CountrySettings(false, ImmutableList.<String>of(), ImmutableList.<String>of(), usernameForGuest);
    }

    return settings;
  }

  /**
   * Returns a builder rather than a list. A null array yields an empty builder, so a missing
   * permission key produces an empty list. Elements are added in array order.
   */
  private ImmutableList.Builder<String> asImmutableList(JSONArray read_permissions) {
    ImmutableList.Builder<String> permList;
    if(read_permissions == null) {
      permList = ImmutableList.builder();
    }
    else {
      permList = ImmutableList.builder();
      for(int idx=0; idx < read_permissions.length(); ++idx) {
        permList.add(read_permissions.getString(idx));
      }
    }
    return permList;
  }

  @Override
  public CountrySettings parse(JsonParser parser) throws ParserException, IOException {
    // Streaming input is not supported; only the Reader overload above produces a result.
    throw new UnsupportedOperationException();
  }
}
