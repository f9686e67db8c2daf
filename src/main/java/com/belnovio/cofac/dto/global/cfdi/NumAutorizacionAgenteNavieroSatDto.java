/*
 * Holds a SAT shipping agent authorization number with the dates its validity starts and ends.
 */
package com.belnovio.cofac.dto.global.cfdi;

import java.io.Serializable;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NumAutorizacionAgenteNavieroSatDto implements Serializable {
    LocalDate inicioVigencia;
    String numero;
    LocalDate terminoVigencia;
}
