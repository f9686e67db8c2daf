/*
 * Builds two sample accounting entries, each with three movements, from fixed values. polizas()
 * creates each header with pol() and then appends lines made by mov() to the movement list that
 * pol() starts. The resulting list holds both entries in creation order.
 */
package com.belnovio.cofac.jasper;

import com.belnovio.common.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.newBg;

public class PolizaFiller {

    /**
     * Both entries use identical values, but each calls new Date() separately, so their timestamps
     * may differ slightly.
     */
    public static List<PolizaContable> polizas() {
        final PolizaContable p1 = pol(new Date(), "Diario", 2016, 1, 1, "Ventas del dia", newBg(100));
        // The lines balance: abonos of 80 and 20 sum to 100, which equals the single cargo of 100
        // and the total given to pol().
        p1.getMovimientos().add(mov(1, "100-00-000-000", "Ventas a la tasa general", "D", "", "", ZERO, newBg(80)));
        p1.getMovimientos().add(mov(2, "200-00-000-000", "IVA pagado", "D", "", "", ZERO, newBg(20)));
        p1.getMovimientos().add(mov(3, "300-00-000-000", "Santander Serfín", "D", "", "", newBg(100), ZERO));

        final PolizaContable p2 = pol(new Date(), "Diario", 2016, 1, 1, "Ventas del dia", newBg(100));
        p2.getMovimientos().add(mov(1, "100-00-000-000", "Ventas a la tasa general", "D", "", "", ZERO, newBg(80)));
        p2.getMovimientos().add(mov(2, "200-00-000-000", "IVA pagado", "D", "", "", ZERO, newBg(20)));
        p2.getMovimientos().add(mov(3, "300-00-000-000", "Santander Serfín", "D", "", "", newBg(100), ZERO));

        return CollectionUtils.toList(p1, p2);
    }

    /**
     * The one total fills both the cargo and abono totals, so the header always describes a
     * balanced entry. Movements and CFDIs start as empty mutable lists, which polizas() needs
     * before it can call add.
     */
    public static PolizaContable pol(Date fecha, String tipo, int ejercicio, int mes, int numero, String concepto, BigDecimal total) {
        PolizaContable p = new PolizaContable();
        p.setFecha(fecha);
        p.setTipo(tipo);
        p.setEjercicio(ejercicio);
        p.setMes(mes);
        p.setNumero(numero);
        p.setConcepto(concepto);
        p.setTotalCargo(total);
        p.setTotalAbono(total);
        p.setMovimientos(new ArrayList<>());
        p.setCfdis(new ArrayList<>());
        return p;
    }

    /**
     * Cargo and abono are stored exactly as given; callers pass ZERO for the unused side.
     */
    public static PolizaMovimiento mov(int numero, String cuenta, String nombre, String naturaleza, String concepto, String referencia, BigDecimal cargo, BigDecimal abono) {
        PolizaMovimiento m = new PolizaMovimiento();
        m.setNumero(numero);
        m.setCuenta(cuenta);
        m.setNombre(nombre);
        m.setNaturaleza(naturaleza);
        m.setConcepto(concepto);
        m.setReferencia(referencia);
        m.setCargo(cargo);
        m.setAbono(abono);
        return m;
    }

}
