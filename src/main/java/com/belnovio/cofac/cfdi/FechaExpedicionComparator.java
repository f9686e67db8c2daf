/*
 * Orders Nomina12 payroll complements by their initial payment date: each getFechaInicialPago
 * string is parsed with the dash date format, then the two dates are compared.
 */
package com.belnovio.cofac.cfdi;

import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.common.util.LocalDateUtils;

import java.util.Comparator;

final class FechaExpedicionComparator implements Comparator<Nomina12> {

    @Override
    public int compare(Nomina12 n1, Nomina12 n2) {
        return compareFechaExpedicion(n1, n2);
    }

    /**
     * The order is ascending, so a negative result puts n1 first when its initial payment date is
     * earlier.
     */
    public int compareFechaExpedicion(Nomina12 n1, Nomina12 n2) {
        return LocalDateUtils
                .parseDate(LocalDateUtils.SimpleDateFormatGuion, n1.getFechaInicialPago())
                .compareTo(LocalDateUtils.parseDate(LocalDateUtils.SimpleDateFormatGuion, n2.getFechaInicialPago()));
    }

}
