package com.wellerix.enterprise.authentication;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

/**
 * The process-wide {@link Authenticator}: answers HTTP authentication challenges with the
 * credentials that a poller registered for the URL being fetched. Registrations expire when not
 * used for the given period, and at most the given number is kept.
 */
public class HttpAuthenticator extends Authenticator {

  /** Gives the credentials for one URL. */
  public interface UrlCredentialProvider {
    URL getAuthenticatedUrl();

    PasswordAuthentication getPasswordAuthentication();
  }

  private final Cache<String, UrlCredentialProvider> providers;

  public HttpAuthenticator(Duration expiration, long maxCacheSize) {
    // Both expiry and the size limit drop registrations; a dropped URL gets no credentials.
    providers = CacheBuilder.newBuilder()
        .expireAfterAccess(expiration.getMillis(), TimeUnit.MILLISECONDS)
        .maximumSize(maxCacheSize)
        .build();
  }

  public void registerUrlCredentialProvider(UrlCredentialProvider provider) {
    Preconditions.checkNotNull(provider);
    Preconditions.checkNotNull(provider.getAuthenticatedUrl());
    // Keyed by the URL's text, so lookups need exactly the same text. Registering the same URL
    // again replaces the provider.
    providers.put(provider.getAuthenticatedUrl().toString(), provider);
  }

  public void unRegisterUrlCredentialProvider(URL url) {
    Preconditions.checkNotNull(url);
    providers.invalidate(url.toString());
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    // Proxy challenges and requests without a URL get no credentials.
    if (getRequestorType() != RequestorType.SERVER || getRequestingURL() == null) {
      return null;
    }
    // A lookup counts as an access, so a URL still in use does not expire.
    UrlCredentialProvider provider = providers.getIfPresent(getRequestingURL().toString());
    return provider == null ? null : provider.getPasswordAuthentication();
  }
}
