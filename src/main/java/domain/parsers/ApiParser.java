/*
 * Base for streaming JSON parsers built on the Jackson JsonParser. Subclasses implement parse and
 * use the protected helpers to step through tokens, check structure and read values with
 * fallbacks. Every expect and findField call advances the shared parser, so calls must follow the
 * order of tokens in the input. Subclasses that produce track tokens store them with
 * setTrackTokens, and callers read them through getParsedTokens after parse returns.
 */
package domain.parsers;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.models.TrackToken;

import java.io.IOException;
import java.util.Collection;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class ApiParser<T> {

    /**
     * Starts as an empty list so getParsedTokens never returns null before any parse.
     */
    private ImmutableList<TrackToken> trackTokens = ImmutableList.of();

    public abstract T parse(JsonParser jp) throws ParserException, IOException;

    public final ImmutableList<TrackToken> getParsedTokens() {
        return trackTokens;
    }

    /**
     * Advances exactly one token and fails unless it is the given type; the ParserException
     * carries the expected token, the token actually found and the current field name.
     */
    protected final void expect(JsonParser jp, JsonToken token) throws ParserException, IOException {
        if (jp.nextToken() != token)
            throw new ParserException(token, jp.getCurrentToken(), jp.getCurrentName());
    }

    protected final void setTrackTokens(ImmutableList<TrackToken> trackTokens) {
        // checkNotNull throws NullPointerException on null, so getParsedTokens can never return
        // null.
        this.trackTokens = Preconditions.checkNotNull(trackTokens);
    }

    /**
     * Two checks in turn: the next token must be a field name, and that name must equal fieldName
     * exactly, case included.
     */
    protected final void expectFieldName(JsonParser jp, String fieldName) throws ParserException, IOException {
        if (jp.nextToken() != JsonToken.FIELD_NAME)
            throw new ParserException(JsonToken.FIELD_NAME, jp.getCurrentToken(), jp.getCurrentName());
        else {
            final String realFieldName = jp.getCurrentName();
            if (!fieldName.equals(realFieldName))
                throw new ParserException(fieldName, realFieldName);
        }
    }

    /**
     * Scans forward through the current object's fields. On a match it returns with the parser
     * still on that FIELD_NAME, so the caller must call nextToken to reach the value. Reaching
     * END_OBJECT, or any other non-field token, throws.
     */
    protected void findField(JsonParser jp, String fieldName) throws ParserException, IOException {
        while (jp.nextToken() == JsonToken.FIELD_NAME) {
            final String currentField = jp.getCurrentName();
            if (fieldName.equals(currentField))
                return;
            else {
                // Skipping the value, and any nested object or array it opens, lines the parser up
                // so the next nextToken lands on the following field name.
                jp.nextToken(); // value
                jp.skipChildren();
            }
        }

        throw new ParserException(fieldName);
    }

    /**
     * Same scan as the single-name version, but it returns the first name found in the collection,
     * and returns null instead of throwing when the object ends without a match.
     */
    protected String findField(JsonParser jp, Collection<String> fieldNames) throws ParserException, IOException {
        while (jp.nextToken() == JsonToken.FIELD_NAME) {
            final String currentField = jp.getCurrentName();
            if (fieldNames.contains(currentField))
                return currentField;
            else {
                jp.nextToken(); // value
                jp.skipChildren();
            }
        }

        return null;
    }

    /**
     * Reads the current token without advancing; a non-integer token such as null or a string
     * yields defaultValue.
     */
    protected int getInt(JsonParser jp, int defaultValue) throws IOException {
        try {
            if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
                defaultValue = jp.getIntValue();
        } catch (JsonParseException e) {
            // nothing to do, that means invalid value was set (we can do this)
        }

        return defaultValue;
    }

    /**
     * Only true or false tokens are read; anything else, including the string "true", returns
     * defaultValue.
     */
    protected boolean getBoolean(JsonParser jp, boolean defaultValue) throws IOException {
        try {
            if (jp.getCurrentToken() == JsonToken.VALUE_FALSE || jp.getCurrentToken() == JsonToken.VALUE_TRUE)
                defaultValue = jp.getBooleanValue();
        } catch (JsonParseException e) {
            // nothing to do, that means invalid value was set (we can do this)
        }

        return defaultValue;
    }

    /**
     * Same rule as getInt, but the value is read as a long.
     */
    protected long getLong(JsonParser jp, long defaultValue) throws IOException {
        try {
            if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT)
                defaultValue = jp.getLongValue();
        } catch (JsonParseException e) {
            // nothing to do, that means invalid value was set (we can do this)
        }

        return defaultValue;
    }
}
