/*
 * Builds a fixed trial-balance list of four CuentaBalanzaComprobacion rows through ensamble, which
 * only copies its eight arguments into a new bean.
 */
package com.belnovio.cofac.jasper;

import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CuentasBalanzaComprobacion {
    /**
     * Rows keep insertion order; the code 000-0210 appears three times and is not merged.
     */
    public static List<CuentaBalanzaComprobacion> crearReporte(){
        List<CuentaBalanzaComprobacion> cuentas = new ArrayList<>();
        // The saldoActual of 50 matches 0 + 100 - 50 but is passed as a literal, not computed.
        cuentas.add(ensamble("000-0210","CIRCULANTE","Deudora",false,NumericUtils.ZERO,NumericUtils.newBg(100),NumericUtils.newBg(50),NumericUtils.newBg(50)));
        // Detail rows derive saldoActual as saldoInicial + cargos - abonos: 10000 + 8000 - 2000 =
        // 16000.
        cuentas.add(ensamble("000-0210","Caja Chica","Deudora",true,NumericUtils.newBg(10000),NumericUtils.newBg(8000),NumericUtils.newBg(2000),NumericUtils.newBg(10000+8000-2000)));
        // This Acreedora row carries negative balances: starting at -10000 it stores -(16000) =
        // -16000.
        cuentas.add(ensamble("001-000","Bancos","Acreedora",true,NumericUtils.newBg(-10000),NumericUtils.newBg(8000),NumericUtils.newBg(2000),NumericUtils.newBg(-(10000+8000-2000))));
        cuentas.add(ensamble("000-0210","CIRCULANTE","Acreedora",false,NumericUtils.newBg(-343345),NumericUtils.newBg(100),NumericUtils.newBg(60),NumericUtils.newBg(50)));
        return cuentas;
    }


    /**
     * Public so other code can build rows the same way; no checks are made, and null amounts pass
     * straight through.
     */
    public static CuentaBalanzaComprobacion ensamble(String cuenta,
                                                     String nombre,
                                                     String naturaleza,
                                                     boolean mayor,
                                                     BigDecimal saldoInicial,
                                                     BigDecimal cargos,
                                                     BigDecimal abonos,
                                                     BigDecimal saldoActual) {
        CuentaBalanzaComprobacion beanReporte = new CuentaBalanzaComprobacion();
        beanReporte.setCuenta(cuenta);
        beanReporte.setNombre(nombre);
        beanReporte.setNaturaleza(naturaleza);
        beanReporte.setMayor(mayor);
        beanReporte.setSaldoInicial(saldoInicial);
        beanReporte.setCargos(cargos);
        beanReporte.setAbonos(abonos);
        beanReporte.setSaldoActual(saldoActual);
        return beanReporte;

    }
}
