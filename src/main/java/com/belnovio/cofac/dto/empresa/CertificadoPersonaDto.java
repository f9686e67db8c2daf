/*
 * Serializable link from a persona to a certificate archivo, with its serial and its validity
 * range from desde to hasta.
 */
package com.belnovio.cofac.dto.empresa;

import java.io.Serializable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CertificadoPersonaDto implements Serializable {
    int archivoCerId;
    Date desde;
    Date hasta;
    int personaId;
    String serie;
}
