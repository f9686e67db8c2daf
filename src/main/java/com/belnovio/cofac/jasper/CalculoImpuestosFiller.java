/*
 * Builds fixed tax-calculation report data: grupos returns two groups, each holding two concepts
 * of three accounts, and pares returns three labelled value pairs. Accounts come from crearCuenta,
 * which gives every row the same literal name and balances and varies only the account code and
 * the five action flags passed in, plus a nature chosen at random. Each call builds new objects,
 * so groups, concepts and accounts are not shared between calls.
 */
package com.belnovio.cofac.jasper;

import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CalculoImpuestosFiller {
    /**
     * Group and concept amounts are literals and are not derived from one another; posicion,
     * operador and nombreCal are never set, so every concept keeps posicion 0.
     */
    public static List<CalculoImpuestosGrupo> grupos() {
        final CalculoImpuestosGrupo grupo = new CalculoImpuestosGrupo();
        grupo.setNombre("Ingresos Acumulables");
        grupo.setMonto(NumericUtils.newBg(8000));
        grupo.setConceptos(new ArrayList<>());
        {
            CalculoImpuestosConcepto concepto = new CalculoImpuestosConcepto();
            concepto.setNombre("Ingresos por Act. Empr. (4 millones)");
            concepto.setMonto(NumericUtils.newBg(5000));
            concepto.setCuentas(new ArrayList<>());
            // The five ints after the code fill the action fields in order: saldoInicial, cargos,
            // abonos, total, saldoActual; in this call only totalAccion is 1.
            concepto.getCuentas().add(crearCuenta("400-00-001",0,0,0,1,0));
            concepto.getCuentas().add(crearCuenta("400-00-002",0,0,1,0,0));
            concepto.getCuentas().add(crearCuenta("400-00-003",0,2,0,0,0));
            grupo.getConceptos().add(concepto);
        }
        {
            CalculoImpuestosConcepto concepto = new CalculoImpuestosConcepto();
            concepto.setNombre("Ingresos Variados");
            concepto.setMonto(NumericUtils.newBg(5000));
            concepto.setCuentas(new ArrayList<>());
            concepto.getCuentas().add(crearCuenta("500-00-001",0,0,0,1,0));
            concepto.getCuentas().add(crearCuenta("500-00-002",0,0,1,0,0));
            concepto.getCuentas().add(crearCuenta("500-00-003",0,2,0,0,0));
            grupo.getConceptos().add(concepto);
        }
        final CalculoImpuestosGrupo grupo2 = new CalculoImpuestosGrupo();
        grupo2.setNombre("Deducciones Autorizadas");
        grupo2.setMonto(NumericUtils.newBg(8000));
        grupo2.setConceptos(new ArrayList<>());
        {
            CalculoImpuestosConcepto concepto = new CalculoImpuestosConcepto();
            concepto.setNombre("Gastos en General");
            concepto.setMonto(NumericUtils.newBg(5000));
            concepto.setCuentas(new ArrayList<>());
            // Account codes repeat across the two groups; nothing here deduplicates them.
            concepto.getCuentas().add(crearCuenta("400-00-001",1,0,0,1,0));
            concepto.getCuentas().add(crearCuenta("400-00-002",0,0,1,0,0));
            concepto.getCuentas().add(crearCuenta("400-00-003",2,2,0,0,0));
            grupo2.getConceptos().add(concepto);
        }
        {
            CalculoImpuestosConcepto concepto = new CalculoImpuestosConcepto();
            concepto.setNombre("Gastos Administrativos");
            concepto.setMonto(NumericUtils.newBg(5000));
            concepto.setCuentas(new ArrayList<>());
            concepto.getCuentas().add(crearCuenta("500-00-001",0,0,0,1,0));
            concepto.getCuentas().add(crearCuenta("500-00-002",0,0,1,0,0));
            concepto.getCuentas().add(crearCuenta("500-00-003",0,2,0,0,0));
            grupo2.getConceptos().add(concepto);
        }
        return CollectionUtils.toList(grupo, grupo2);

    }

    /**
     * Each int parameter is copied unchanged into the matching action field, while the amounts set
     * below are the same literals for every account.
     */
    private static CalculoImpuestosCuenta crearCuenta(String cuenta,
                                                      int saldoInicialAccion,
                                                      int cargosAccion,
                                                      int abonosAccion,
                                                      int totalAccion,
                                                      int saldoActualAccion) {
        CalculoImpuestosCuenta nueva = new CalculoImpuestosCuenta();
        nueva.setCuenta(cuenta);
        // A new Random per call picks 0 or 1, giving "D" or "A" with equal odds, so the nature of
        // each account can differ between runs.
        nueva.setNaturaleza(new Random().nextInt(2) == 0 ? "D" : "A");
        nueva.setNombre("Este es un nombre largo de que se dice ser del señor");
        nueva.setSaldoInicial(NumericUtils.newBg(12003));
        nueva.setCargos(NumericUtils.newBg(10));
        nueva.setAbonos(NumericUtils.newBg(1200343));
        nueva.setTotal(NumericUtils.newBg(99999999));
        nueva.setSaldoActual(NumericUtils.ZERO);
        nueva.setSaldoInicialAccion(saldoInicialAccion);
        nueva.setCargosAccion(cargosAccion);
        nueva.setAbonosAccion(abonosAccion);
        nueva.setTotalAccion(totalAccion);
        nueva.setSaldoActualAccion(saldoActualAccion);
        return nueva;
    }

    /**
     * Returns three pairs in display order: a "+" row, a "-" row, and an "=" row whose first value
     * is null and second is zero.
     */
    public static List<CalculoImpuestosPar> pares() {
        final List<CalculoImpuestosPar> pares = new ArrayList<>();
        pares.add(nuevoPar("Total Ingresos","+", NumericUtils.newBg(4434), NumericUtils.newBg(99999999),false));
        pares.add(nuevoPar("Total Egresos","-", NumericUtils.newBg(4434), NumericUtils.newBg(99999999),false));
        // resaltar is true only on this result row.
        pares.add(nuevoPar("Utilidad Fiscal","=",null, NumericUtils.ZERO,true));
        return pares;
    }

    /**
     * Copies each argument into a new CalculoImpuestosPar without validation; null values are
     * stored as given.
     */
    private static CalculoImpuestosPar nuevoPar(String nombre, String operacion, BigDecimal valor1, BigDecimal valor2, boolean resaltar) {
        final CalculoImpuestosPar par = new CalculoImpuestosPar();
        par.setNombre(nombre);
        par.setOperacion(operacion);
        par.setValor1(valor1);
        par.setValor2(valor2);
        par.setResaltar(resaltar);
        return par;
    }
}
