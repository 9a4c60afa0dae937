package com.dalletra.api;

import com.dalletra.api.model.DeviceConfigResponse;
import com.dalletra.api.model.DeviceInfo;
import com.dalletra.api.model.DeviceLauncherConfigSuggestion;
import com.dalletra.api.model.GridVariantWidgetLayout;
import com.dalletra.api.model.StatusResponse;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.Preconditions;

/**
 * Service definition for Caw (v1).
 */
@SuppressWarnings("javadoc")
public class CawClient extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  // Checks that the google-api-client in use is at least version 1.15.
  static {
    // The check passes only when MAJOR_VERSION equals 1 and MINOR_VERSION is 15 or more. So 1 with
    // 14 fails, and 2 fails whatever MINOR_VERSION is. It runs once, when this class is first initialized.
    Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION.intValue() == 1 && com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION.intValue() >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.22.0 of the cawClientApi library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://api-server.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "cawClientApi/v1/";

  /**
   * Constructor.
   *
   * @param builder builder holding the client settings
   */
  CawClient(Builder builder) {
    // Package-private, so code outside this package can only get a client from Builder.build().
    super(builder);
  }

  /**
   * Adds nothing to the superclass. Every request factory below passes its new request through
   * here before returning it.
   */
  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Create a request for "addDeviceLauncherConfigSuggestionEntity".
   *
   * @param content the {@link com.dalletra.api.model.DeviceLauncherConfigSuggestion}
   * @return the request
   */
  public AddDeviceLauncherConfigSuggestionRequest addDeviceLauncherConfigSuggestion(DeviceLauncherConfigSuggestion content) throws java.io.IOException {
    // The request goes through initialize() before the caller sees it. The caller can still set parameters
    // on it afterwards.
    AddDeviceLauncherConfigSuggestionRequest result = new AddDeviceLauncherConfigSuggestionRequest(content);
    initialize(result);
    return result;
  }

  /**
   * Inner, non-static class, so each request is bound to the client that created it through
   * CawClient.this. It is sent as POST with the suggestion as the body, and the reply is parsed as
   * StatusResponse.
   */
  public class AddDeviceLauncherConfigSuggestionRequest extends com.dalletra.api.CawRequest<StatusResponse> {

    protected AddDeviceLauncherConfigSuggestionRequest(DeviceLauncherConfigSuggestion content) {
      // The template has no placeholders, so no path parameters have to be set.
      super(CawClient.this, "POST", "addDeviceLauncherConfigSuggestionEntity", content, StatusResponse.class);
    }

    /**
     * Forwards to setParameter, so both entry points give back this request's own type.
     */
    @Override
    public AddDeviceLauncherConfigSuggestionRequest set(String parameterName, Object value) {
      return setParameter(parameterName, value);
    }

    /**
     * Narrows the return type so chained calls stay on AddDeviceLauncherConfigSuggestionRequest.
     */
    @Override
    public AddDeviceLauncherConfigSuggestionRequest setParameter(String parameterName, Object value) {
      return (AddDeviceLauncherConfigSuggestionRequest) super.setParameter(parameterName, value);
    }

}

  /**
   * Create a request for "addGridVariantWidgetLayout".
   *
   * @param content the {@link com.dalletra.api.model.GridVariantWidgetLayout}
   * @return the request
   */
  public AddGridVariantWidgetLayoutRequest addGridVariantWidgetLayout(GridVariantWidgetLayout content) throws java.io.IOException {
    // Same order as the other factories: build the request, pass it through initialize(), then return it.
    AddGridVariantWidgetLayoutRequest result = new AddGridVariantWidgetLayoutRequest(content);
    initialize(result);
    return result;
  }

  /**
   * Same pattern as above, with a GridVariantWidgetLayout body and a StatusResponse reply.
   */
  public class AddGridVariantWidgetLayoutRequest extends com.dalletra.api.CawRequest<StatusResponse> {

    protected AddGridVariantWidgetLayoutRequest(GridVariantWidgetLayout content) {
      super(CawClient.this, "POST", "addGridVariantWidgetLayout", content, StatusResponse.class);
    }

    @Override
    public AddGridVariantWidgetLayoutRequest set(String parameterName, Object value) {
      return setParameter(parameterName, value);
    }

    @Override
    public AddGridVariantWidgetLayoutRequest setParameter(String parameterName, Object value) {
      return (AddGridVariantWidgetLayoutRequest) super.setParameter(parameterName, value);
    }

}

  /**
   * Create a request for "getdeviceconfigresponsedto".
   *
   * @param content the {@link com.dalletra.api.model.DeviceInfo}
   * @return the request
   */
  public GetDeviceConfigRequest getDeviceConfig(DeviceInfo content) throws java.io.IOException {
    GetDeviceConfigRequest result = new GetDeviceConfigRequest(content);
    initialize(result);
    return result;
  }

  /**
   * POSTs the DeviceInfo as the body and parses the reply as DeviceConfigResponse. The template is
   * all lower case and differs from the Java method name.
   */
  public class GetDeviceConfigRequest extends com.dalletra.api.CawRequest<DeviceConfigResponse> {

    protected GetDeviceConfigRequest(DeviceInfo content) {
      super(CawClient.this, "POST", "getdeviceconfigresponsedto", content, DeviceConfigResponse.class);
    }

    @Override
    public GetDeviceConfigRequest set(String parameterName, Object value) {
      return setParameter(parameterName, value);
    }

    @Override
    public GetDeviceConfigRequest setParameter(String parameterName, Object value) {
      return (GetDeviceConfigRequest) super.setParameter(parameterName, value);
    }

}

  /**
   * Builder for {@link CawClient}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
      // Starts from DEFAULT_ROOT_URL and DEFAULT_SERVICE_PATH. Use setRootUrl and setServicePath
      // before build() to point elsewhere.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link CawClient}. */
    public CawClient build() {
      // Each call returns a separate client.
      return new CawClient(this);
    }

    /**
     * Each setter narrows its return to Builder so that settings can be chained before build().
     */
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

  }
}
