/*
 * Base for paged responses. parse scans the top-level object for "results" and "result_set" in
 * either order. It hands "results" to the subclass's parsePage and turns "result_set" into a page
 * number and a total page count. All three values are required, and a missing one raises
 * ParserException, so subclasses implement only parsePage.
 */
package de.melratix.androidapp.model.api.impl;

import android.util.Pair;

import com.google.common.collect.ImmutableList;

import domain.exceptions.ParserException;
import domain.parsers.ApiParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class PagedApiParser<E> extends ApiParser<PagedResult<E>> {

    private static final ImmutableList<String> POSSIBLE_FIELDS = ImmutableList.of(
            "results",
            "result_set"
    );

    @Override
    public final PagedResult<E> parse(JsonParser jp) throws ParserException, IOException {
        // -1 and null mark values not yet seen, which the final check relies on.
        int currentPage = -1;
        int totalPages = -1;
        ImmutableList<E> pageResults = null;
        expect(jp, JsonToken.START_OBJECT);
        String foundField = findField(jp, POSSIBLE_FIELDS);
        if (foundField == null) throw new ParserException(POSSIBLE_FIELDS);
        // Looping lets the two fields come in either order; it stops when findField returns null.
        do {
            if (foundField.equals("results")) {
                pageResults = parsePage(jp);
            } else if (foundField.equals("result_set")) {
                Pair<Integer, Integer> pagingDetails = parsePagingDetails(jp);
                currentPage = pagingDetails.first;
                totalPages = pagingDetails.second;
            }
            foundField = findField(jp, POSSIBLE_FIELDS);
        } while (foundField != null);
        if (currentPage == -1 || totalPages == -1 || pageResults == null) throw new ParserException(POSSIBLE_FIELDS);
        return new PagedResult<E>(currentPage, totalPages, pageResults);
    }

    private Pair<Integer, Integer> parsePagingDetails(JsonParser jp) throws ParserException, IOException {
        expect(jp, JsonToken.START_OBJECT);
        ImmutableList<String> fields = ImmutableList.of("total_count", "page", "per_page");
        int currentPage = -1;
        int totalCount = -1;
        int perPage = -1;
        String foundField = findField(jp, fields);
        while (foundField != null) {
            if (foundField.equals("page")) {
                // The page number is accepted as a JSON number or as numeric text, e.g. 3 or "3";
                // other text fails with ParserException.
                JsonToken pageToken = jp.nextToken();
                if(pageToken.isNumeric()) {
                    currentPage = jp.getIntValue();
                }
                else{
                    try {
                        currentPage = Integer.parseInt(jp.getText());
                    }
                    catch (NumberFormatException e) {
                        throw new ParserException(e);
                    }
                }
            } else if (foundField.equals("total_count")) {
                // nextIntValue returns -1 when the next token is not an integer, which then fails
                // the check below.
                totalCount = jp.nextIntValue(-1);
            } else if (foundField.equals("per_page")) {
                perPage = jp.nextIntValue(-1);
            }
            foundField = findField(jp, fields);
        }
        if (currentPage == -1 || totalCount == -1 || perPage == -1) throw new ParserException(fields);
        // Total pages round up, e.g. 45 items at 20 per page gives ceil(2.25) = 3; a per_page of 0
        // with a positive count divides to infinity, which the int cast turns into
        // Integer.MAX_VALUE.
        return new Pair<Integer, Integer>(currentPage, (int) Math.ceil((double) totalCount / perPage));
    }

    protected abstract ImmutableList<E> parsePage(JsonParser jp) throws ParserException, IOException;

}
