/*
 * Folio range for one serie and categoria, running from folioInicial to folioFinal, with the last
 * used folio.
 */
package com.belnovio.cofac.dto.empresa;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FoliosCfdiDto extends AbstractDto {
    int id;
    String categoria;
    int folioFinal;
    int folioInicial;
    String serie;
    int ultimoFolioUsado;
}
