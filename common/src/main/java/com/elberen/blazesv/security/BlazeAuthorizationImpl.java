package com.elberen.blazesv.security;

import com.elberen.blazect.logging.BlazeLoggerFactory;
import com.elberen.blazect.security.BlazeUserPrincipal;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class BlazeAuthorizationImpl {
  private static final Logger logger = BlazeLoggerFactory.getLogger(BlazeAuthorizationImpl.class);

  /**
   * Checks that the request is authenticated and that the user has access to the given workspace
   */

  public boolean check(Authentication authentication, String wsId, HttpServletRequest request) {
    Long workspaceId = tryConvertWsId(wsId);
    // check for invalid input
    if (workspaceId == null || authentication == null || !authentication.isAuthenticated()) {
      return false;
    }

    // User has no workspaces
    BlazeUserPrincipal principal = BlazeUserPrincipal.getCurrentOrFail();
    // Any missing level of details, workspaces or ids counts as having no workspaces.
    if (principal.getDetails() == null ||
        principal.getDetails().getWorkspaces() == null ||
        principal.getDetails().getWorkspaces().getWorkspacesIds() == null) {
      logger.debug("Authorization of Workspace ID {} failed since user does not have any workspaces. URL: {}",
          workspaceId, request.getRequestURI());
      return false;
    }

    //Debug for Authenticated request
    logger.debug(
        "Authorization of Workspace {} against {}. URL: {}",
        workspaceId,
        principal.getDetails().getWorkspaces().getWorkspacesIdsAndNames(),
        request.getRequestURI());

    // Whitelisted accounts and admins pass for any workspace
    if (principal.isWhiteListAccountId() || principal.isAdmin()) {

      logger.debug(
          "Authorization of Workspace {} passed, because it's whitelisted or admin", workspaceId);
      return true;
    } else {
      //for regular user check for workspace ID
      return principal
          .getDetails()
          .getWorkspaces()
          .getWorkspacesIds()
          .contains(workspaceId);
    }
  }

  /**
   * Returns null instead of throwing. A null input also lands here, since Long.valueOf(null)
   * raises NumberFormatException. Text with surrounding spaces, such as " 12", is rejected too.
   */
  private Long tryConvertWsId(String workspaceId) {
    try {
      return Long.valueOf(workspaceId);
    } catch (NumberFormatException e) {
      logger.debug("WorkspaceId {} has not valid value.", workspaceId);
      return null;
    }
  }
}
