/*
 * Only declares the calls: connect answers with a PortalSatDtoSupport, submitCaptcha with raw
 * bytes, and getConnection with the StampContext held for a token. Implementations keep the
 * sessions between calls.
 */
package com.belnovio.cofac.service.api.ingreso.sat;

import com.belnovio.aux.auX.AuX.records.StampContext;
import com.belnovio.cofac.dto.global.support.PortalSatDtoSupport;

/**
 * Sessions on the SAT portal for the selected company: connect opens one (with the FIEL at once,
 * or up to the captcha with the password), submitCaptcha finishes a password login, and the
 * session is looked up and closed by the id that connect returns.
 */
public interface SatConnectionService {

    PortalSatDtoSupport connect(boolean webService, boolean emitidos);

    byte[] submitCaptcha(String id, String captcha);

    StampContext getConnection(String token);

    void disconnect(String token);
}
