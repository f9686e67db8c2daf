/*
 * Defines the eighteen period entries as constants and registers them in catalog at class load, in
 * code order, so the twelve months come before the six bimestres.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

/**
 * Meses o bimestres de la información global (c_Meses del SAT): "01" a "12" son los meses y "13" a
 * "18" los bimestres, para la periodicidad bimestral.
 */
public class MesesSat {

    public final static NamedDescription MES_01 = new NamedDescription("01", "Enero", false);
    public final static NamedDescription MES_02 = new NamedDescription("02", "Febrero", false);
    public final static NamedDescription MES_03 = new NamedDescription("03", "Marzo", false);
    public final static NamedDescription MES_04 = new NamedDescription("04", "Abril", false);
    public final static NamedDescription MES_05 = new NamedDescription("05", "Mayo", false);
    public final static NamedDescription MES_06 = new NamedDescription("06", "Junio", false);
    public final static NamedDescription MES_07 = new NamedDescription("07", "Julio", false);
    public final static NamedDescription MES_08 = new NamedDescription("08", "Agosto", false);
    public final static NamedDescription MES_09 = new NamedDescription("09", "Septiembre", false);
    public final static NamedDescription MES_10 = new NamedDescription("10", "Octubre", false);
    public final static NamedDescription MES_11 = new NamedDescription("11", "Noviembre", false);
    public final static NamedDescription MES_12 = new NamedDescription("12", "Diciembre", false);
    /**
     * Each bimestre pairs two consecutive months. Code n from 13 to 18 covers months 2(n-12)-1 and
     * 2(n-12), so 15 gives months 5 and 6, Mayo-Junio.
     */
    public final static NamedDescription MES_13 = new NamedDescription("13", "Enero-Febrero", false);
    public final static NamedDescription MES_14 = new NamedDescription("14", "Marzo-Abril", false);
    public final static NamedDescription MES_15 = new NamedDescription("15", "Mayo-Junio", false);
    public final static NamedDescription MES_16 = new NamedDescription("16", "Julio-Agosto", false);
    public final static NamedDescription MES_17 = new NamedDescription("17", "Septiembre-Octubre", false);
    public final static NamedDescription MES_18 = new NamedDescription("18", "Noviembre-Diciembre", false);

    public final static DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        // Adding the entries in code order keeps catalog order equal to code order. A new entry
        // must be declared above this block, since static initializers run in textual order.
        catalog.add(MES_01);
        catalog.add(MES_02);
        catalog.add(MES_03);
        catalog.add(MES_04);
        catalog.add(MES_05);
        catalog.add(MES_06);
        catalog.add(MES_07);
        catalog.add(MES_08);
        catalog.add(MES_09);
        catalog.add(MES_10);
        catalog.add(MES_11);
        catalog.add(MES_12);
        catalog.add(MES_13);
        catalog.add(MES_14);
        catalog.add(MES_15);
        catalog.add(MES_16);
        catalog.add(MES_17);
        catalog.add(MES_18);
    }
}
