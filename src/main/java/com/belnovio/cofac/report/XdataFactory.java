/*
 * Builds xdata DTOs: an emision comprobante, a partidas query and a bancos poliza from no
 * arguments, and a nomina poliza from an int nominaId through either of two methods that return
 * the same type.
 */
package com.belnovio.cofac.report;

import com.belnovio.cofac.dto.xdata.ConsultaPartidasEmitidasComprobanteXdata;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaNominaXdata;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaXdata;
import com.belnovio.cofac.dto.xdata.EmisionComprobanteXdata;

public interface XdataFactory {

    EmisionComprobanteXdata buildEmisionComprobante();

    ConsultaPartidasEmitidasComprobanteXdata buildConsultaPartidas();

    CuentaPorPagarBancosCrearPolizaXdata buildPolizaBancos();

    CuentaPorPagarBancosCrearPolizaNominaXdata buildPolizaNomina(int nominaId);

    CuentaPorPagarBancosCrearPolizaNominaXdata buildPolizaNominaById(int nominaId);

}
