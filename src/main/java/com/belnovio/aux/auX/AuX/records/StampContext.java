package com.belnovio.aux.auX.AuX.records;

import java.security.interfaces.RSAPrivateKey;

/**
 * Holds one session together with its taxpayer id, certificate and signing key. Each as* accessor casts
 * that same session and fails with ClassCastException if it is not that subclass.
 */
public class StampContext {
  SatSession session;
  String taxpayerId;
  String certificate;
  RSAPrivateKey privateKey;
  public StampContext(SatSession session, String taxpayerId, String certificate, RSAPrivateKey privateKey) {
    this.session = session;
    this.taxpayerId = taxpayerId;
    this.certificate = certificate;
    this.privateKey = privateKey;
  }
  public SatSession getSession() {
    return session;
  }
  public SatStampClient asSubmitter() {
    return (SatStampClient) session;
  }
  public CfdiStamper asStamper() {
    return (CfdiStamper) session;
  }
  public SatCancelacion asRegistrar() {
    return (SatCancelacion) session;
  }
  public String getTaxpayerId() {
    return taxpayerId;
  }
  public String getCertificate() {
    return certificate;
  }
  public RSAPrivateKey getPrivateKey() {
    return privateKey;
  }
}
