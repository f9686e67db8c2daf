/*
 * Lists fifteen income kinds as public constants, each pairing a numeric string code with a
 * Spanish label, and adds all of them to one shared catalog during class initialization. Apart
 * from "-1", every code is a distinct power of two, so no two of those codes share a set bit. The
 * static block adds entries in field order, not numeric order.
 */
package com.belnovio.aux.aux.countries;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * IncomeKindCatalog class
 *
 */
public class IncomeKindCatalog
{
    /**
     * Parsed as an int, "-1" has every bit set in two's complement, so it is the only code here
     * that overlaps all the others bitwise.
     */
    static final public NamedDescription all=
        new NamedDescription("-1","Todos",false);

    static final public NamedDescription standard=
        new NamedDescription("2","Estándar",false);

    static final public NamedDescription trustLease=
        new NamedDescription("16","Arrendamiento en Fideicomiso",false);

    static final public NamedDescription dividends=
        new NamedDescription("4","Dividendos",false);

    static final public NamedDescription shareSale=
        new NamedDescription("64","Enajenacion de Acciones",false);

    static final public NamedDescription nonBusinessTrust=
        new NamedDescription("8","Fideicomiso no Empresarial",false);

    static final public NamedDescription interest=
        new NamedDescription("128","Intereses",false);

    static final public NamedDescription mortgageInterest=
        new NamedDescription("256","Intereses Hipotecarios",false);

    static final public NamedDescription derivatives=
        new NamedDescription("512","Operaciones con Derivados",false);

    static final public NamedDescription foreignPayments=
        new NamedDescription("1024","Pagos a Extranjeros",false);

    /**
     * Sits between 1024 and 4096 even though its code is 16384. A sort on the parsed codes would
     * move it after 8192 and before 32768.
     */
    static final public NamedDescription retirementPlans=
        new NamedDescription("16384","Planes de Retiro V1.1",false);

    static final public NamedDescription prizes=
        new NamedDescription("4096","Premios",false);

    static final public NamedDescription financialSector=
        new NamedDescription("8192","Sector Financiero",false);

    static final public NamedDescription technologyPlatforms=
        new NamedDescription("32768","Servicios Plataformas Tecnologicas",false);

    static final public NamedDescription digitalStamp=
        new NamedDescription("131072","Timbre Fiscal Digital",false);

    /**
     * Codes are strings, so comparing them as text puts "1024" before "128". Parse them to int
     * before comparing them numerically.
     */
    static final public DescriptionCatalog incomeKinds=new DescriptionCatalog();

    /**
     * Fields are initialized in textual order before this block runs. The qualified references
     * would still compile if the block were moved above the fields, but it would then add nulls.
     */
    static
    {
        incomeKinds.add(IncomeKindCatalog.all);
        incomeKinds.add(IncomeKindCatalog.standard);
        incomeKinds.add(IncomeKindCatalog.trustLease);
        incomeKinds.add(IncomeKindCatalog.dividends);
        incomeKinds.add(IncomeKindCatalog.shareSale);
        incomeKinds.add(IncomeKindCatalog.nonBusinessTrust);
        incomeKinds.add(IncomeKindCatalog.interest);
        incomeKinds.add(IncomeKindCatalog.mortgageInterest);
        incomeKinds.add(IncomeKindCatalog.derivatives);
        incomeKinds.add(IncomeKindCatalog.foreignPayments);
        incomeKinds.add(IncomeKindCatalog.retirementPlans);
        incomeKinds.add(IncomeKindCatalog.prizes);
        incomeKinds.add(IncomeKindCatalog.financialSector);
        incomeKinds.add(IncomeKindCatalog.technologyPlatforms);
        incomeKinds.add(IncomeKindCatalog.digitalStamp);
    }
}
