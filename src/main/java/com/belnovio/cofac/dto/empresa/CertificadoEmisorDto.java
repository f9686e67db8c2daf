/*
 * Serializable certificate details: the ids of the cer and key archivos, subject, issuer, serial
 * and the validity range from desde to hasta.
 */
package com.belnovio.cofac.dto.empresa;

import java.io.Serializable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CertificadoEmisorDto implements Serializable {
    int archivoCerId;
    int archivoKeyId;
    String asunto;
    String certificadoSat;
    String clave;
    Date desde;
    String emisor;
    Date hasta;
    String serie;
}
