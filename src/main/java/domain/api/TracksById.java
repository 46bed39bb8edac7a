package domain.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import domain.exceptions.ApiException;
import domain.models.Track;
import domain.util.Entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Bulk API caller for retrieving tracks by ID
 */
public class TracksById {

    private final MelratixApiContext<ImmutableList<Track>> melratixApiContext;
    private final int tracksPerPage;

    public TracksById(MelratixApiContext<ImmutableList<Track>> melratixApiContext, int tracksPerPage) {
        this.melratixApiContext = melratixApiContext;
        this.tracksPerPage = tracksPerPage;
    }

    /**
     * Retrieve multiple tracks by ID, requesting them page by page
     *
     * @param ids The IDs to retrieve information for
     * @return The collected tracks, empty if no IDs were given
     * @throws ApiException if the request fails
     */
    public ImmutableList<Track> getTracksById(ImmutableList<Long> ids) throws ApiException {
        if (ids == null || ids.isEmpty()) {
            return ImmutableList.of();
        }
        final List<Track> collectedTracks = new ArrayList<Track>();
        int currentPage = 0;
        // tracksPerPage must be positive, because zero throws ArithmeticException here. With 5 ids
        // and 2 per page, lastPage is 2 and the pages are [0,2), [2,4) and [4,5).
        int lastPage = ids.size() / tracksPerPage;
        while (currentPage <= lastPage) {
            final int startIndex = currentPage * tracksPerPage;
            final int endIndex = Math.min(ids.size(), (currentPage + 1) * tracksPerPage);

            final ImmutableList<Long> parts = ids.subList(startIndex, endIndex);
            // When the size is an exact multiple, the last page is empty. For example, 4 ids at 2
            // per page gives page 2 as [4,4), so the loop stops without sending an empty request.
            if (parts.isEmpty()) {
                break;
            }
            final Multimap<String, String> params = ImmutableMultimap.of("ids", Entities.COMMA_JOINER.join(parts));
            // An ApiException on any page aborts the whole call, and tracks from earlier pages are
            // dropped. Results keep request order.
            final ImmutableList<Track> tracks = melratixApiContext.apiRequest(params);
            collectedTracks.addAll(tracks);
            currentPage++;
        }
        return new ImmutableList.Builder<Track>().addAll(collectedTracks).build();
    }

}
