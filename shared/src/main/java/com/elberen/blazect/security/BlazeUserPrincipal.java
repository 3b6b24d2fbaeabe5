package com.elberen.blazect.security;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The authenticated user of the current request, as the principal of Spring Security's context:
 * its account, workspaces and whether it came through a private cloud.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BlazeUserPrincipal {
    private Details details;
    private boolean whiteListAccountId;
    private boolean admin;
    private boolean privateCloud;

    /** The principal of the current authenticated request, if there is one. */
    public static Optional<BlazeUserPrincipal> getCurrent() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.isAuthenticated()
                && authentication.getPrincipal() instanceof BlazeUserPrincipal) {
            return Optional.of((BlazeUserPrincipal) authentication.getPrincipal());
        }
        return Optional.empty();
    }

    public static BlazeUserPrincipal getCurrentOrFail() {
        return getCurrent().orElseThrow(
                () -> new AuthenticationCredentialsNotFoundException("No authenticated user in the security context"));
    }

    /** True when the current request is authenticated by a principal that came through a private cloud. */
    public static boolean isPrivateCloudRequest() {
        return getCurrent().map(BlazeUserPrincipal::isPrivateCloud).orElse(false);
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Details {
        private Account account;
        private Workspaces workspaces;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Account {
        private Long id;
        private String bzmAppUrl;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Workspaces {
        private Map<Long, String> workspacesIdsAndNames;

        public Set<Long> getWorkspacesIds() {
            return workspacesIdsAndNames == null ? null : workspacesIdsAndNames.keySet();
        }
    }
}
