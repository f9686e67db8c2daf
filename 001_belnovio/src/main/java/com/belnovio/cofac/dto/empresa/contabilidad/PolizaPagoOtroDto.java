package com.belnovio.cofac.dto.empresa.contabilidad;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PolizaPagoOtroDto implements Serializable {
    String beneficiario;
    Date fecha;
    BigDecimal monto;
    String rfc;
}
