/*
 * Nine plain constants with no fields or methods, so declaration order fixes their ordinal values.
 */
package com.belnovio.cofac.Con.Polizas.actions;

/**
 * Origin of the póliza that PolizaFormPanel captures; it picks the service call that creates it.
 */
public enum TipoPoliza {
    Simple,
    CxC,
    CxC_Cancelacion,
    CxP,
    CxP_Cancelacion,
    Cobro,
    Pago,
    Depreciacion,
    Cierre
}
