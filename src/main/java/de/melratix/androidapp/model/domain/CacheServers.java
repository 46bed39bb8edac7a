/*
 * Holds a CDN host name and its weight, and decides from the weight whether the CDN is to be used.
 */
package de.melratix.androidapp.model.domain;

public class CacheServers {

    private final String cdnHost;

    private final int cdnWeight;

    public CacheServers(String cdnHost, int cdnWeight) {
        this.cdnHost = cdnHost;
        this.cdnWeight = cdnWeight;
    }

    public String getCdnHost() {
        return cdnHost;
    }

    public boolean shouldUseCdn() {
        // Any weight above 0 enables the CDN; e.g. weight 5 gives true, weight 0 or a negative
        // weight gives false.
        return cdnWeight > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheServers that = (CacheServers) o;

        if (cdnWeight != that.cdnWeight) return false;
        if (!cdnHost.equals(that.cdnHost)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines host and weight with the usual 31 multiplier, matching the two fields equals
        // compares.
        int result = cdnHost != null ? cdnHost.hashCode() : 0;
        result = 31 * result + cdnWeight;
        return result;
    }
}
