package com.belnovio.cofac.dto.empresa.contabilidad;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PolizaPagoChequeDto implements Serializable {
    String bancoEmisorExtranjero;
    String beneficiario;
    String claveBancoEmisorNacional;
    String cuentaOrigen;
    Date fecha;
    BigDecimal monto;
    String numero;
    String rfc;
}
