/*
 * Holds a folio range from folioInicial to folioFinal for an RFC and series, with its approval
 * number and year.
 */
package com.belnovio.cofac.dto.global;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FoliosCfdEmitidoDto implements Serializable {
    int anoAprobacion;
    int folioFinal;
    int folioInicial;
    int noAprobacion;
    String rfc;
    String serie;
}
