package caching;

import com.google.common.collect.ImmutableList;

import de.melratix.androidapp.model.DownloadManager;
import de.melratix.androidapp.model.DownloadStatus;
import de.melratix.androidapp.model.FavoritesManager;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.exceptions.TokenException;

import domain.models.EntityObject;
import domain.models.Track;
import domain.models.TrackToken;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.Functors;

public class RealCachedTrackData implements CachedTrackData {

    private final DownloadManager downloadManager;
    private final FavoritesManager favoritesManager;
    private final TokenManager tokenManager;

    private Map<Object, DownloadStatus> cachedDownloadStatuses = new ConcurrentHashMap<Object, DownloadStatus>();
    private Map<Object, Boolean> cachedFavoriteStatuses = new ConcurrentHashMap<Object, Boolean>();
    private Map<Object, TrackToken> cachedTrackTokens = new ConcurrentHashMap<Object, TrackToken>();

    public RealCachedTrackData(DownloadManager downloadManager, FavoritesManager favoritesManager, TokenManager tokenManager) {
        this.downloadManager = downloadManager;
        this.favoritesManager = favoritesManager;
        this.tokenManager = tokenManager;
    }

    @Override
    public <ENTITY extends EntityObject> void warmUpFor(ImmutableList<ENTITY> entities) {
        try {
            if (!entities.isEmpty()) {
                Map<ENTITY, DownloadStatus> downloadStatuses = downloadManager.getDownloadStatuses(entities);
                cachedDownloadStatuses.putAll(downloadStatuses);
                Map<ENTITY, Boolean> favoriteStatuses = favoritesManager.getFavoriteStatuses(entities);
                cachedFavoriteStatuses.putAll(favoriteStatuses);
                Map<Track, TrackToken> tokensForTracks = getTokensForTracks(entities);
                cachedTrackTokens.putAll(tokensForTracks);
            }
        } catch (Throwable t) {
            /* ignore */
        }
    }

    private Map<Track, TrackToken> getTokensForTracks(List entities) {
        Map<Track, TrackToken> tokensForTracks;
        try {
            List tracks = filterTracksOnly(entities);
            tokensForTracks = tokenManager.getTokensForTracks(tracks, false);
        } catch (TokenException error) {
            error.getMessage().replaceAll("ids=[^}]+}", "ids=...");
            tokensForTracks = Collections.emptyMap();
        }
        return tokensForTracks;
    }

    private List filterTracksOnly(List entities) {
        return Functors.filter(entities, new Functors.Filter() {
            @Override
            public boolean filter(Object object) {
                return object != null && object instanceof Track;
            }
        });
    }

    @Override
    public <ENTITY extends EntityObject> void update(ENTITY entity, DownloadStatus downloadStatus) {
        cachedDownloadStatuses.put(entity, downloadStatus);
    }

    @Override
    public <ENTITY extends EntityObject> void markAsFavorite(ENTITY entity) {
        cachedFavoriteStatuses.put(entity, Boolean.TRUE);
    }

    @Override
    public <ENTITY extends EntityObject> void markAsNotFavorite(ENTITY entity) {
        cachedFavoriteStatuses.put(entity, Boolean.FALSE);
    }

    @Override
    public void clearDownloadStatus() {
        cachedDownloadStatuses.clear();
    }

    @Override
    public <ENTITY extends EntityObject> boolean isFavorite(ENTITY entity) {
        Boolean mayBeNullValue = cachedFavoriteStatuses.get(entity);
        return Boolean.TRUE.equals(mayBeNullValue);
    }

    @Override
    public <ENTITY extends EntityObject> boolean hasDownloadStatusFor(ENTITY entity) {
        return cachedDownloadStatuses.containsKey(entity);
    }

    @Override
    public <ENTITY extends EntityObject> DownloadStatus getDownloadStatusFor(ENTITY entity) {
        DownloadStatus mayBeNullDownloadStatus = cachedDownloadStatuses.get(entity);
        if (mayBeNullDownloadStatus == null) {
            mayBeNullDownloadStatus = DownloadStatus.UNKNOWN;
        }
        return mayBeNullDownloadStatus;
    }

    @Override
    public <ENTITY extends EntityObject> TrackToken getTrackTokenFor(ENTITY entity) {
        return cachedTrackTokens.get(entity);
    }
}
