/*
 * Resolves stream tokens for tracks and turns one into a playable URL. Tokens are read from
 * TrackTokenDb first and fetched from MelratixApi when they are missing, non-playable, expiring or
 * forced. Any requested id the API doesn't answer is given a stored non-playable "Unavailable"
 * token. generateUrlForTrackId either joins the CDN host and clip or encrypts the token with a
 * fresh nonce for the logged-in user's cache server.
 */
package de.melratix.androidapp.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;

import de.melratix.androidapp.model.AuthenticationManager;
import de.melratix.androidapp.model.TokenManager;
import de.melratix.androidapp.model.api.MelratixApi;
import de.melratix.androidapp.model.db.DbException;
import de.melratix.androidapp.model.db.TrackTokenDb;
import de.melratix.androidapp.model.domain.CacheServers;
import de.melratix.androidapp.model.domain.User;
import de.melratix.androidapp.model.exceptions.TokenException;
import de.melratix.androidapp.model.exceptions.TrackNotStreamableException;

import domain.exceptions.ApiException;
import domain.models.Track;
import domain.models.TrackToken;
import domain.util.Entities;
import domain.util.TimeProvider;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;
import javax.inject.Named;

import net.iharder.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.ByteArrayBuffer;
import org.joda.time.DateTime;

public class DefaultTokenManager implements TokenManager {

    @Inject
    MelratixApi api;
    @Inject
    TrackTokenDb trackTokenDb;
    @Inject
    AuthenticationManager authenticationManager;
    @Inject
    @Named("SecretKey")
    String secretKey;
    @Inject
    TimeProvider timeProvider;
    @Inject
    Random random;

    /**
     * Supplies the two random doubles appended to each token before encryption, so repeated URLs
     * for the same token differ.
     */
    private final SecureRandom nonceSource = new SecureRandom();

    private final Function<Track, TrackToken> dbTokenLookup = new Function<Track, TrackToken>() {
        @Override
        public TrackToken apply(Track input) {
            TrackToken token = null;
            try {
                token = trackTokenDb.getToken(input.getId());
            } catch (DbException e) {
                // A failed lookup yields no token
            }
            return token;
        }
    };
    /**
     * Picks entries that need a refresh: no token yet, a non-playable token, or one that will
     * expire soon by the injected clock.
     */
    private final Predicate<Map.Entry<Track, TrackToken>> expiringPredicate = new Predicate<Map.Entry<Track, TrackToken>>() {
        @Override
        public boolean apply(Map.Entry<Track, TrackToken> input) {
            TrackToken token = input.getValue();
            return token == null || (!token.isPlayable()) || token.willExpireSoon(timeProvider);
        }
    };
    /**
     * Used only when no refresh is allowed, so callers never see a null value; a missing token
     * becomes non-playable, stamped with the current wall-clock time.
     */
    private Maps.EntryTransformer<Track, TrackToken, TrackToken> nonPlayableTokenTransformer = new Maps.EntryTransformer<Track, TrackToken, TrackToken>() {
        @Override
        public TrackToken transformEntry(Track track,
                TrackToken trackToken) {
            return trackToken == null ? TrackToken.createNonPlayableToken(track.getId(), "No token available", DateTime.now()) : trackToken;
        }
    };
    private final Function<Track, Long> trackToId = new Function<Track, Long>() {
        @Override
        public Long apply(Track track) {
            return track.getId();
        }
    };

    @Override
    public Map<Track, TrackToken> getTokensForTracks(
            Collection<Track> tracks,
            boolean refreshIfNecessary
    ) throws TokenException {
        // Copying into a set drops duplicate tracks, so each track appears once as a key.
        Set<Track> trackSet = ImmutableSet.copyOf(tracks);
        Collection<Long> trackIds = Collections2.transform(trackSet, trackToId);
        List<TrackToken> tokens = Lists.newArrayList();
        // Fetch from the database first
        try {
            // Longs.toArray unboxes the ids; a null id would fail here.
            tokens.addAll(trackTokenDb.getTokens(Longs.toArray(trackIds)));
        } catch (DbException e) {
            throw new TokenException(e);
        }
        // uniqueIndex throws IllegalArgumentException if the database returns two tokens with the
        // same track id.
        final Map<Long, TrackToken> trackIdToTrackTokenMap = Maps.uniqueIndex(tokens, new Function<TrackToken, Long>() {
            @Override
            public Long apply(final TrackToken token) {
                return token.getTrackId();
            }
        });
        // A live view over trackSet: tracks without a stored token map to null, and the lookup
        // runs on every access.
        Map<Track, TrackToken> trackTrackTokenMap = Maps.asMap(
                trackSet,
                new Function<Track, TrackToken>() {
                    @Override
                    public TrackToken apply(Track input) {
                        return trackIdToTrackTokenMap.get(input.getId());
                    }
                }
        );
        // Example: tracks 1, 2 and 3, where 1 is fresh, 2 expires soon and 3 has no token. Ids 2
        // and 3 go to the API; if only 2 comes back, 3 gets an "Unavailable" token and all three
        // keys end up with non-null values.
        if (refreshIfNecessary) {
            // Select the ones we don't have tokens for, or that expire soon
            Map<Track, TrackToken> tokensToRefresh = Maps.filterEntries(
                    trackTrackTokenMap,
                    expiringPredicate);
            if (!tokensToRefresh.isEmpty()) {
                // Copied into a HashMap because the asMap view cannot take the refreshed entries.
                Map<Track, TrackToken> mutableTokenMap = new HashMap<Track, TrackToken>(trackTrackTokenMap);
                final ImmutableMap<Long, Track> toRefreshTrackIdMap = Maps.uniqueIndex(tokensToRefresh.keySet(), Entities.ENTITY_ID_FUNCTION);
                Collection<TrackToken> refreshedTokens = fetchTokensFromApi(toRefreshTrackIdMap.keySet());
                // Refreshed tokens are keyed back to their Track objects through the requested
                // ids.
                ImmutableMap<Track, TrackToken> refreshedTokenMap = Maps.uniqueIndex(refreshedTokens, new Function<TrackToken, Track>() {
                    @Override
                    public Track apply(TrackToken input) {

                        return toRefreshTrackIdMap.get(input.getTrackId());
                    }
                });
                // Entries not in the refresh set keep their database tokens.
                mutableTokenMap.putAll(refreshedTokenMap);
                trackTrackTokenMap = mutableTokenMap;
            }
        } else {
            // transformEntries is also a lazy view; the placeholder token is built on each read.
            trackTrackTokenMap = Maps.transformEntries(trackTrackTokenMap, nonPlayableTokenTransformer);
        }
        return trackTrackTokenMap;
    }

    @Override
    public String generateUrlForTrackId(long trackId, boolean forceRefresh) throws TokenException {
        // The token is fetched first, so its errors propagate before the CDN decision is made.
        TrackToken trackToken = getTokenForTrackId(trackId, forceRefresh);
        try {
            CacheServers cacheServers = api.getCacheServers();
            // The CDN path returns without the expiry and playability checks below.
            if(cacheServers.shouldUseCdn()){
                return generateCdnTrackUrl(trackToken, cacheServers);
            }
        } catch (Exception e) {
            //In case of error continue with the regular path
            e.printStackTrace();
        }
        if (trackToken.isExpired(timeProvider)) {
            throw new TrackNotStreamableException("Token expired");
        }
        if (!trackToken.isPlayable()) {
            throw new TrackNotStreamableException(trackToken.getNotPlayableBecause());
        }
        return generateTrackUrl(trackToken);
    }

    private Collection<TrackToken> fetchTokensFromApi(Collection<Long> trackIds) throws TokenException {
        try {
            // The copy is mutable so answered ids can be struck off.
            List<Long> trackIdList = new ArrayList<Long>(trackIds);
            ImmutableList<TrackToken> trackTokens = api.getTrackTokens(trackIdList);
            for (TrackToken trackToken : trackTokens) {
                // Long.valueOf forces List.remove(Object); a bare long would be taken as an index.
                trackIdList.remove(Long.valueOf(trackToken.getTrackId()));
            }
            // Whatever ids remain were requested but got no token from the API.
            if (!trackIdList.isEmpty()) {
                // Create them as non playable tokens
                List<TrackToken> unavailable = new ArrayList<TrackToken>(trackIdList.size());
                for (Long trackId : trackIdList) {
                    TrackToken notPlayableToken = TrackToken.createNonPlayableToken(trackId, "Unavailable", timeProvider);
                    unavailable.add(notPlayableToken);
                }
                // Store them for quick results
                try {
                    // Only the placeholders are stored here; tokens returned by the API are not
                    // written to the database in this method.
                    trackTokenDb.storeTokens(unavailable);
                } catch (DbException e) {
                    throw new TokenException(e);
                }
                // The result covers every requested id: API tokens followed by the placeholders.
                trackTokens = ImmutableList.<TrackToken>builder()
                        .addAll(trackTokens)
                        .addAll(unavailable)
                        .build();
            }
            return trackTokens;
        } catch (ApiException e) {
            throw new TokenException(e);
        }
    }

    private String generateTrackUrl(TrackToken trackToken) throws TokenException {
        // Checked before any encryption, since the URL host comes from the logged-in user.
        if (!authenticationManager.isLoggedIn()) {
            throw new TokenException("Not logged in");
        }
        try {
            // The secret's UTF-8 bytes must be 16, 24 or 32 long for AES, otherwise init throws
            // InvalidKeyException.
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            // No IV is passed, so in encrypt mode the cipher generates a random one, read back
            // below.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Plaintext is the token, a space, then two hex strings of random double bit patterns;
            // for example 0.5 gives "3fe0000000000000".
            String token = String.format("%s %s%s", trackToken.getToken(), Long.toHexString(Double.doubleToLongBits(nonceSource.nextDouble())), Long.toHexString(Double.doubleToLongBits(nonceSource.nextDouble())));
            byte[] iv = cipher.getIV();
            // CFB8 works byte by byte, so with NoPadding the ciphertext has exactly the
            // plaintext's length.
            byte[] data = cipher.doFinal(token.getBytes("UTF-8"));
            // The output is the IV followed by the ciphertext, so whoever decrypts it can take the
            // IV off the front.
            ByteArrayBuffer buffer = new ByteArrayBuffer(iv.length + data.length);
            buffer.append(iv, 0, iv.length);
            buffer.append(data, 0, data.length);
            // Swapping '+' and '/' for '-' and '_' makes the Base64 safe for a URL path; '='
            // padding is kept.
            token = Base64.encodeBytes(buffer.toByteArray()).replace("+", "-").replace("/", "_");

            final User currentUser = authenticationManager.getUser();
            assert currentUser != null;

            return String.format("http://%s:80/%s", currentUser.getACacheServer(), token);
        } catch (UnsupportedEncodingException e) {
            throw new TokenException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new TokenException(e);
        } catch (NoSuchPaddingException e) {
            throw new TokenException(e);
        } catch (InvalidKeyException e) {
            throw new TokenException(e);
        } catch (IllegalBlockSizeException e) {
            throw new TokenException(e);
        } catch (BadPaddingException e) {
            throw new TokenException(e);
        }
    }

    private String generateCdnTrackUrl(final TrackToken trackToken, final CacheServers cacheServers) throws TokenException {
        // Either empty value throws, which the caller catches before falling back to the regular
        // URL.
        if(StringUtils.isEmpty(cacheServers.getCdnHost())){
            throw new TokenException("Cdn host is empty");
        }

        if(StringUtils.isEmpty(trackToken.getCdnClip())){
            throw new TokenException("Track cdn_clip is empty");
        }

        return cacheServers.getCdnHost() + trackToken.getCdnClip();
    }

    private TrackToken getTokenForTrackId(long trackId, boolean forceRefresh) throws TokenException {
        TrackToken dbToken = null;
        try {
            // With forceRefresh the database is skipped and the API is always asked.
            if (!forceRefresh) {
                dbToken = trackTokenDb.getToken(trackId);
                // Expired tokens are deleted so they are not served again.
                if (dbToken != null && dbToken.isExpired(timeProvider)) {
                    // Get rid of trashed tokens
                    trackTokenDb.removeTokens(ImmutableList.of(dbToken));
                    dbToken = null;
                }
            }
            if (dbToken == null) {
                // fetchTokensFromApi answers every requested id, with a placeholder if needed, so
                // for one id the list is normally non-empty.
                Collection<TrackToken> fetchedTokens = fetchTokensFromApi(ImmutableList.of(trackId));
                dbToken = Iterables.getFirst(fetchedTokens, null);
                if (dbToken == null) {
                    throw new TokenException("Incorrect number of tokens from API");
                }
            }
        } catch (DbException e) {
            throw new TokenException(e);
        }
        return dbToken;
    }

}
