/*
 * Defines five periodicities with codes "01" to "05" as constants and adds them to one shared
 * catalog when the class is initialized.
 */
package com.belnovio.aux.aux.countries;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * PeriodicityCatalog class
 *
 */
public class PeriodicityCatalog
{
    /**
     * Codes follow declaration order, not period length. Daily is "03" and comes after monthly
     * "02", so ordering by code does not rank periods from shortest to longest.
     */
    static final public NamedDescription weekly=
        new NamedDescription("01","Semanal", false);

    static final public NamedDescription monthly=
        new NamedDescription("02","Mensual", false);

    static final public NamedDescription daily=
        new NamedDescription("03","Diario", false);

    static final public NamedDescription biweekly=
        new NamedDescription("04","Quincenal", false);

    static final public NamedDescription otherPeriodicity=
        new NamedDescription("05","Otro", false);

    static final public DescriptionCatalog periodicities=new DescriptionCatalog();

    static
    {
        periodicities.add(PeriodicityCatalog.weekly);
        periodicities.add(PeriodicityCatalog.monthly);
        periodicities.add(PeriodicityCatalog.daily);
        periodicities.add(PeriodicityCatalog.biweekly);
        periodicities.add(PeriodicityCatalog.otherPeriodicity);
    }
}
