/*
 * Carries one line item of an expense document: quantity, unit, unit cost, description and amount,
 * with the expense id and its issue date.
 */
package com.belnovio.cofac.dto.fetcher;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PartidaEgresoFetcherDto extends AbstractDto {
    int id;
    BigDecimal cantidad;
    BigDecimal costoUnitario;
    String descripcion;
    int egresoId;
    Date fechaExpedicion;
    BigDecimal importe;
    String unidad;
}
