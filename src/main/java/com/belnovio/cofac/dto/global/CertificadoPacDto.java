/*
 * Holds certificate details by file id: subject, issuer, serial and the validity range from desde
 * to hasta.
 */
package com.belnovio.cofac.dto.global;

import java.io.Serializable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CertificadoPacDto implements Serializable {
    int archivoCerId;
    String asunto;
    Date desde;
    String emisor;
    Date hasta;
    String serie;
}
