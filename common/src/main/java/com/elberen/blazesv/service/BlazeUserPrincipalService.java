/*
 * Spring bean that delegates to BlazeUserPrincipal's static lookups, so callers can fetch the
 * current principal through injection, either as an Optional or failing when none exists.
 */
package com.elberen.blazesv.service;

import com.elberen.blazect.security.BlazeUserPrincipal;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Qualifier("BlazeUserPrincipalService")
@Service
public class BlazeUserPrincipalService {

  public Optional<BlazeUserPrincipal> getCurrent() {
    return BlazeUserPrincipal.getCurrent();
  }

  public BlazeUserPrincipal getCurrentOrFail() {
    return BlazeUserPrincipal.getCurrentOrFail();
  }

}
