/*
 * Holds, for a store, the series used for cash customers, credit customers and cash public sales.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SerieConfig extends AbstractDto {
    int id;
    String serieClientesContado;
    String serieClientesCredito;
    String seriePublicoContado;
    String tienda;
}
