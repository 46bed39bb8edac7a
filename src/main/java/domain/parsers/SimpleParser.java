/*
 * Contract for parsers that read a whole result from a character stream.
 */
package domain.parsers;

import domain.exceptions.ParserException;

import java.io.IOException;
import java.io.Reader;

public interface SimpleParser<T> {

    T parse(Reader reader) throws ParserException, IOException;

}
