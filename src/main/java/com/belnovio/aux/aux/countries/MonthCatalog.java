/*
 * Defines the twelve months as constants with two-digit codes "01" to "12" and Spanish names, and
 * fills one shared catalog with them in calendar order when the class is initialized.
 */
package com.belnovio.aux.aux.countries;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * MonthCatalog class
 *
 */
public class MonthCatalog
{
    /**
     * Codes are zero-padded to two characters, so comparing them as text matches calendar order.
     * Without the padding, "10" would sort before "2".
     */
    static final public NamedDescription january=
        new NamedDescription("01","Enero", false);

    static final public NamedDescription february=
        new NamedDescription("02","Febrero", false);

    static final public NamedDescription march=
        new NamedDescription("03","Marzo", false);

    static final public NamedDescription april=
        new NamedDescription("04","Abril", false);

    static final public NamedDescription may=
        new NamedDescription("05","Mayo", false);

    static final public NamedDescription june=
        new NamedDescription("06","Junio", false);

    static final public NamedDescription july=
        new NamedDescription("07","Julio", false);

    static final public NamedDescription august=
        new NamedDescription("08","Agosto", false);

    static final public NamedDescription september=
        new NamedDescription("09","Septiembre", false);

    static final public NamedDescription october=
        new NamedDescription("10","Octubre", false);

    static final public NamedDescription november=
        new NamedDescription("11","Noviembre", false);

    static final public NamedDescription december=
        new NamedDescription("12","Diciembre", false);

    /**
     * A new constant appears in this catalog only if the static block below also adds it.
     * Declaring the field alone leaves the catalog unchanged.
     */
    static final public DescriptionCatalog months=new DescriptionCatalog();

    /**
     * Runs once, on first access to any of the static fields, because none of them is a
     * compile-time constant.
     */
    static
    {
        months.add(MonthCatalog.january);
        months.add(MonthCatalog.february);
        months.add(MonthCatalog.march);
        months.add(MonthCatalog.april);
        months.add(MonthCatalog.may);
        months.add(MonthCatalog.june);
        months.add(MonthCatalog.july);
        months.add(MonthCatalog.august);
        months.add(MonthCatalog.september);
        months.add(MonthCatalog.october);
        months.add(MonthCatalog.november);
        months.add(MonthCatalog.december);
    }
}
