/*
 * Spring Security entry point that answers unauthenticated requests with a Basic challenge header
 * and a 401 JSON error body. It does this only for API URLs, or when redirecting on authentication
 * failure is turned off; otherwise commence writes nothing to the response. The realm name is
 * fixed in afterPropertiesSet from the API user type.
 */
package com.elberen.blazesv.security;

import com.elberen.blazect.api.models.Response;
import com.elberen.blazect.enums.UserType;
import com.elberen.blazect.security.SecurityUtils;
import com.elberen.blazect.utils.json.JsonUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.util.Assert;

public class BlazeAuthenticationEntryPoint extends BasicAuthenticationEntryPoint {

  private SecurityUtils securityUtils;

  public BlazeAuthenticationEntryPoint(SecurityUtils securityUtils) {
    this.securityUtils = securityUtils;
  }

  @Override
  public void commence(
      HttpServletRequest request,
      HttpServletResponse response,
      AuthenticationException authException)
      throws IOException {

    if (securityUtils.isApiUrlRequest(request) || !securityUtils.redirectOnAuthenticationFailure()) {
      response.addHeader("WWW-Authenticate", "Basic realm=\"" + getRealmName() + "\"");
      Response<Void> statusMsg =
          Response.createV1ErrorResponse("401 Bad credentials - " + authException.getMessage());

      // Status and content type are set before getWriter is called, so the writer encodes the JSON
      // body as UTF-8.
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      response.setHeader("Content-Type", "application/json;charset=UTF-8");
      response.getWriter().print(JsonUtils.getMapper().writeValueAsString(statusMsg));
    }
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    Assert.notNull(securityUtils, "SecurityUtils is required");
    // The realm must be set before the superclass check runs, because that check rejects an empty
    // realm name.
    setRealmName(UserType.API.name());
    super.afterPropertiesSet();
  }
}
