/*
 * Checked exception for JSON parsing failures, with constructors that format messages for a wrong
 * token, missing or mismatched field names, or a wrapped cause.
 */
package domain.exceptions;

import com.google.common.collect.ImmutableCollection;

import org.codehaus.jackson.JsonToken;

public class ParserException extends Exception {

	public ParserException(JsonToken expected, JsonToken token, String currentName) {
		// For example, START_OBJECT expected, VALUE_STRING found and name "id" gives "Expected
		// token START_OBJECT, but got VALUE_STRING. Name: id".
		super(String.format("Expected token %s, but got %s. Name: %s", expected, token, currentName));
	}

	public ParserException(Exception e) {
		super(e);
	}

	public ParserException(String expectedFieldName) {
		super(String.format("Expected to find a %s field name", expectedFieldName));
	}

	public ParserException(String expectedFieldName, String foundFieldName) {
		super(String.format("Expected to find field name %s, but got %s", expectedFieldName, foundFieldName));
	}

	public ParserException(ImmutableCollection<String> expectedFieldNames) {
		// The collection's own string form is embedded in the message, listing every name that was
		// required.
		super(String.format("Expected to find all of the following field names: %s", expectedFieldNames));
	}
}
