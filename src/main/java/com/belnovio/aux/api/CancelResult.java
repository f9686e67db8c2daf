/*
 * Mutable holder for a cancellation outcome: when it was recorded, a status text and an optional
 * acknowledgment string, which the PAC client fills from the reply.
 */
package com.belnovio.aux.api;

import java.time.LocalDateTime;

public class CancelResult {

  LocalDateTime date;
  String status;
  /**
   * Null when the object is built with the one- or two-argument constructor, or when the reply had
   * no acuseCancelBase64 element.
   */
  String acknowledgment;

  public CancelResult(LocalDateTime date) {
    this.date = date;
  }

  public CancelResult(LocalDateTime date, String status) {
    this.date = date;
    this.status = status;
  }

  public CancelResult(LocalDateTime date, String status, String acknowledgment) {
    this.date = date;
    this.status = status;
    this.acknowledgment = acknowledgment;
  }

  public LocalDateTime getDate() {
    return date;
  }

  public void setDate(LocalDateTime date) {
    this.date = date;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getAcknowledgment() {
    return acknowledgment;
  }

  public void setAcknowledgment(String acknowledgment) {
    this.acknowledgment = acknowledgment;
  }

}
