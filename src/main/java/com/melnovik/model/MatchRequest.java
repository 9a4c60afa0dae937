/*
 * Carries a trigger type, its event parameters and whether the event activates or deactivates, for
 * TriggerRule.match.
 */
package com.melnovik.model;

public class MatchRequest {

  public final int type;
  public String[] params;
  public boolean activate;

  /**
   * Leaves params null and activate false.
   */
  public MatchRequest(int type) {
    this.type = type;
  }

  public MatchRequest(int type, String[] params, boolean activate) {
    this.type = type;
    this.params = params;
    this.activate = activate;
  }
}
