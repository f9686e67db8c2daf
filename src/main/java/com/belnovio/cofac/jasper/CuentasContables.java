/*
 * Builds a fixed list of three ledger accounts as CuentaContableDto: one level-1 account marked
 * mayor and two level-2 accounts under it, all with type Activo and nature "D".
 */
package com.belnovio.cofac.jasper;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;

import java.util.ArrayList;
import java.util.List;

public class CuentasContables {
    public static List<CuentaContableDto> crearReporte(){
        List<CuentaContableDto> cuentas = new ArrayList<>();
        cuentas.add(crear( "100-000","Activo",true,1,"Activo","D","100"));
        // The two leading spaces are part of the account string itself, so any code comparing or
        // parsing it sees them; the codigoAgrupador 100.01 has none.
        cuentas.add(crear( "  100-001","Activo a corto plazo",false,2,"Activo","D","100.01"));
        cuentas.add(crear( "  100-002","Activo a largo plazo",false,2,"Activo","D","100.02"));
        return cuentas;
    }


    /**
     * Copies its seven arguments into a new DTO in order; nothing ties nivel to the indentation or
     * mayor to the level.
     */
    private static CuentaContableDto crear(String cuenta,
                                                     String nombre,
                                                     boolean mayor,
                                                     int nivel,
                                                     String tipo,
                                                     String naturaleza,
                                                     String codigoAgrupador) {
        CuentaContableDto beanReporte = new CuentaContableDto();
        beanReporte.setCuenta(cuenta);
        beanReporte.setNombre(nombre);
        beanReporte.setMayor(mayor);
        beanReporte.setNivel(nivel);
        beanReporte.setTipo(tipo);
        beanReporte.setNaturaleza(naturaleza);
        beanReporte.setCodigoAgrupador(codigoAgrupador);

        return beanReporte;

    }
}
