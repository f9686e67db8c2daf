/*
 * Builds a fixed auxiliary-ledger listing as a flat list of MovimientoAuxiliar rows, where the
 * first argument of ensable marks the row kind. Kind 1 rows open an account with its starting
 * balance or, with every other field null, act as blank separators; kind 2 rows are dated
 * movements; kind 3 rows close an account with its totals; one kind 4 row closes the whole
 * PROVEEDORES section. Rows are listed in display order, and all amounts are literals rather than
 * computed.
 */
package com.belnovio.cofac.jasper;

import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MovimientosAuxiliares {
    public static List<MovimientoAuxiliar> crearReporte() {
        List<MovimientoAuxiliar> movimientos = new ArrayList<>();

        // The account header row puts its starting balance in saldoActual and leaves cargo and
        // abono null.
        movimientos.add(ensable(1, "000-0210", null, null, 0, "CIRCULANTE", "Saldo Inicial",null, null, NumericUtils.newBg(107839.15)));
        movimientos.add(ensable(1, null, null, null, 0, null, null,null, null, null));
        movimientos.add(ensable(1, "200-0000", null, null, 0, "PROVEEDORES", "Saldo Inicial",null, null, NumericUtils.newBg(0)));
        movimientos.add(ensable(1, null, null, null, 0, null, null,null, null, null));

        // 00 is an int literal equal to zero, so these accounts start at 0.
        movimientos.add(ensable(1, "200-0002", null, null, 0, "PROVEEDOR ALFA", "Saldo Inicial", null,null, NumericUtils.newBg(00)));
        // Each movement appears twice: first with the abono, raising the running balance from 0 to
        // 1979.47, then with the equal cargo, bringing it back to 0.
        movimientos.add(ensable(2, null, FormatUtils.parse(FormatUtils.SimpleDateFormat, "11/01/2012"), "Egreso",2, "F-2508 ALFA", "CH-2079",null, NumericUtils.newBg(1979.47), NumericUtils.newBg(1979.47)));
        movimientos.add(ensable(2, null, FormatUtils.parse(FormatUtils.SimpleDateFormat, "11/01/2012"), "Egreso",2, "F-2508 ALFA", "CH-2079",NumericUtils.newBg(1979.47), null,  NumericUtils.newBg(0)));
        // The total row repeats the movement sums: cargos 1979.47 and abonos 1979.47, leaving
        // saldo 0.
        movimientos.add(ensable(3, null, null, null, 0, "Total:", null, NumericUtils.newBg(1979.47), NumericUtils.newBg(1979.47), NumericUtils.newBg(0)));
        movimientos.add(ensable(1, null, null, null, 0, null, null,null, null, null));

        movimientos.add(ensable(1, "200-0003", null, null, 0,"PROVEEDOR BETA", "Saldo Inicial", null,null, NumericUtils.newBg(00)));
        movimientos.add(ensable(2, null, FormatUtils.parse(FormatUtils.SimpleDateFormat, "12/01/2012"), "Egreso",3, "F-55719 BETA", "CH-2080",null, NumericUtils.newBg(3763.04), NumericUtils.newBg(3763.04)));
        movimientos.add(ensable(2, null, FormatUtils.parse(FormatUtils.SimpleDateFormat, "12/01/2012"), "Egreso",3, "F-55719 BETA", "CH-2080",NumericUtils.newBg(3763.04), null, NumericUtils.newBg(0)));
        movimientos.add(ensable(3, null, null, null, 0, "Total:", null, NumericUtils.newBg(3763.04), NumericUtils.newBg(3763.04), NumericUtils.newBg(0)));
        movimientos.add(ensable(1, null, null, null, 0, null, null,null, null, null));

        movimientos.add(ensable(1, "200-0024", null, null, 0, "PROVEEDOR GAMMA", "Saldo Inicial",null, null, NumericUtils.newBg(00)));
        movimientos.add(ensable(2, null, FormatUtils.parse(FormatUtils.SimpleDateFormat, "23/01/2012"), "Egreso",6, "F-1950 GAMMA", "CH-2084",null, NumericUtils.newBg(910.37), NumericUtils.newBg(910.37)));
        movimientos.add(ensable(2, null, FormatUtils.parse(FormatUtils.SimpleDateFormat, "23/01/2012"), "Egreso",6, "F-1950 GAMMA", "CH-2084",NumericUtils.newBg(910.37), null, NumericUtils.newBg(0)));
        movimientos.add(ensable(3, null, null, null, 0, "Total:", null, NumericUtils.newBg(910.37), NumericUtils.newBg(910.37), NumericUtils.newBg(0)));
        movimientos.add(ensable(1, null, null, null, 0, null, null,null, null, null));

        // Section totals are literals equal to the three accounts' sums: 1979.47 + 3763.04 +
        // 910.37 = 6652.88.
        movimientos.add(ensable(4, null, null, null, 0, "Total PROVEEDORES:", null,NumericUtils.newBg(6652.88), NumericUtils.newBg(6652.88), NumericUtils.newBg(-1000)));


        return movimientos;
    }

    /**
     * Forwards its arguments to the MovimientoAuxiliar constructor, inserting 0 as the second
     * argument for every row; numero is 0 on rows that are not movements.
     */
    private static MovimientoAuxiliar ensable(int tipo,
                                              String cuenta,
                                              Date fecha,
                                              String tipoMovimiento,
                                              int numero,
                                              String desc1,
                                              String desc2,
                                              BigDecimal cargo,
                                              BigDecimal abono,
                                              BigDecimal saldoActual) {

        return new MovimientoAuxiliar(tipo, 0, cuenta, fecha, tipoMovimiento, numero, desc1, desc2, cargo, abono, saldoActual);

    }

}
