package com.dalletra.api;

/**
 * Base class for Caw requests.
 */
public abstract class CawRequest<T> extends
    com.google.a.a.b.c.a.b<T> {

  @com.google.a.a.f.m private String alt;
  @com.google.a.a.f.m private String fields;
  @com.google.a.a.f.m private String key;
  @com.google.a.a.f.m(a = "oauth_token") private String oauthToken;
  @com.google.a.a.f.m private Boolean prettyPrint;
  @com.google.a.a.f.m private String quotaUser;
  @com.google.a.a.f.m private String userIp;

  /**
   * Accepts only a CawClient, which is what the cast in getClient() relies on.
   */
  public CawRequest(
      CawClient client,
      String method, String uriTemplate, Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
  }

  /** Returns the Json client service. */
  public final CawClient getClient() {
    return (CawClient) super.b();
  }

  /**
   * Unchecked cast that keeps the generic response type. Subclasses narrow it further to their own
   * type.
   */
  public CawRequest<T> setParameter(String parameterName, Object value) {
    return (CawRequest<T>) super.c(parameterName, value);
  }
}
