/*
 * Base request for every client call: the constructor binds each request to a CawClient, the keyed
 * fields hold common query parameters, and setParameter returns this same request so subclasses
 * can narrow it again for chaining.
 */
package com.dalletra.api;

/**
 * Base class for Caw requests.
 */
public abstract class CawRequest<T> extends
    com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest<T> {

  @com.google.api.client.util.Key private String alt;
  @com.google.api.client.util.Key private String fields;
  @com.google.api.client.util.Key private String key;
  /**
   * Sent under the key "oauth_token", not the Java field name.
   */
  @com.google.api.client.util.Key("oauth_token") private String oauthToken;
  @com.google.api.client.util.Key private Boolean prettyPrint;
  @com.google.api.client.util.Key private String quotaUser;
  @com.google.api.client.util.Key private String userIp;

  public CawRequest(
      CawClient client,
      String method, String uriTemplate, Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  /** Returns the Json client service. */
  public final CawClient getClient() {
    // The cast holds because the constructor accepts only a CawClient.
    return (CawClient) super.getAbstractGoogleClient();
  }

  public CawRequest<T> setParameter(String parameterName, Object value) {
    // super.set returns this request, so the cast never changes the object.
    return (CawRequest<T>) super.set(parameterName, value);
  }
}
