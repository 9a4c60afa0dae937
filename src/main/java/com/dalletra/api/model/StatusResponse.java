package com.dalletra.api.model;

/**
 * Model definition for StatusResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the cawClientApi.
 * </p>
 *
 */
public final class StatusResponse extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Integer errorCode;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private String msg;

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key private Boolean success;

  /**
   * @return value or {@code null} for none
   */
  public Integer getErrorCode() {
    // Fields missing from the JSON stay null, so null here means no code was sent, not zero.
    return errorCode;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getMsg() {
    return msg;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getSuccess() {
    // Unboxing a null result, as in if (getSuccess()), throws NullPointerException. Compare with
    // Boolean.TRUE.equals(...) instead.
    return success;
  }

  public StatusResponse set(String fieldName, Object value) {
    return (StatusResponse) super.set(fieldName, value);
  }

  @Override
  public StatusResponse clone() {
    // Returns the copy typed as StatusResponse so callers need no cast.
    return (StatusResponse) super.clone();
  }

}
