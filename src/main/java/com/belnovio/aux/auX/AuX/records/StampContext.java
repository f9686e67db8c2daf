package com.belnovio.aux.auX.AuX.records;

import java.security.interfaces.RSAPrivateKey;

/**
 * Holds one session together with its signing key and certificate number. Each as* accessor casts
 * that same session and fails with ClassCastException if it is not that subclass.
 */
public class StampContext {
  SatSession request;
  String requestType;
  String certNumber;
  RSAPrivateKey privateKey;
  public StampContext(SatSession request, String requestType, String certNumber, RSAPrivateKey privateKey) {
    this.request = request;
    this.requestType = requestType;
    this.certNumber = certNumber;
    this.privateKey = privateKey;
  }
  public SatSession getRequest() {
    return request;
  }
  public SatStampClient asSubmitter() {
    return (SatStampClient) request;
  }
  public CfdiStamper asStamper() {
    return (CfdiStamper) request;
  }
  public SatCancelacion asRegistrar() {
    return (SatCancelacion) request;
  }
  public String getRequestType() {
    return requestType;
  }
  public String getCertNumber() {
    return certNumber;
  }
  public RSAPrivateKey getPrivateKey() {
    return privateKey;
  }
}
