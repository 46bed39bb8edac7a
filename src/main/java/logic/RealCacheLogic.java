package logic;

import com.squareup.okhttp.OkHttpClient;

public class RealCacheLogic implements CacheLogic {

  private final OkHttpClient[] okHttpClients;

  /**
   * Keeps the varargs array as given; called with no arguments it is empty, not null.
   */
  public RealCacheLogic(OkHttpClient... okHttpClients) {
    this.okHttpClients = okHttpClients;
  }

}
