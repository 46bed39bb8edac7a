/*
 * Builds a CacheServers value from a small JSON document read fully into a string. The host comes
 * from "cdn_host_d" and the weight from "cdn_weight". Only the Reader overload works, because the
 * streaming JsonParser overload throws UnsupportedOperationException. Callers must therefore use
 * this class as a SimpleParser.
 */
package de.melratix.androidapp.model.api.impl;

import de.melratix.androidapp.model.domain.CacheServers;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;
import domain.parsers.SimpleParser;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.jackson.JsonParser;

import util.IO;
import util.json.JSONObject;

public class CacheServersParser extends ApiParser<CacheServers> implements SimpleParser<CacheServers> {

  @Override
  public CacheServers parse(JsonParser parser) throws ParserException, IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public CacheServers parse(Reader reader) throws ParserException, IOException {
    String jsonString = IO.loadIntoString(reader);
    JSONObject jsonObject = new JSONObject(jsonString);
    String cdnHost = jsonObject.getString("cdn_host_d");
    int cdnWeight = jsonObject.getInt("cdn_weight");
    return new CacheServers(cdnHost, cdnWeight);
  }
}
