/*
 * Records one generated CFDI by UUID: issuer and receiver names and RFCs, effect, status and
 * total. It also holds emission, certification and notification dates, plus nomina and trs flags.
 */
package com.belnovio.cofac.dto.global;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CfdiGeneradoDto implements Serializable {
    String efecto;
    int empresaId;
    Date fechaCertificacion;
    Date fechaEmision;
    String nombreEmisor;
    String nombreReceptor;
    boolean nomina;
    Date notificado;
    String rfcEmisor;
    String rfcReceptor;
    String status;
    BigDecimal total;
    boolean trs;
    String uuid;
}
