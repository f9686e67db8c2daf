package com.belnovio.cofac.dto.empresa.contabilidad;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PolizaPagoTransferenciaDto implements Serializable {
    String bancoDestinoExtranjero;
    String bancoOrigenExtranjero;
    String beneficiario;
    String claveBancoDestinoNacional;
    String claveBancoOrigenNacional;
    String cuentaDestino;
    String cuentaOrigen;
    Date fecha;
    BigDecimal monto;
    String rfc;
}
