/*
 * Carries one tax row of an expense document: expense id, issue date, type, siglas, rate, amount
 * and a local flag.
 */
package com.belnovio.cofac.dto.fetcher;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ImpuestoEgresoFetcherDto implements Serializable {
    int egresoId;
    Date fechaExpedicion;
    boolean local;
    BigDecimal porcentaje;
    String siglas;
    String tipo;
    BigDecimal valor;
}
