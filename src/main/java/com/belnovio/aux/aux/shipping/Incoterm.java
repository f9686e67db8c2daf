/*
 * Defines sixteen international commercial terms as NamedDescription constants keyed by
 * three-letter codes and fills two public catalogs from them when the class is initialized. The
 * full catalog receives every term, and the alternate catalog receives ten of them. The static
 * block interleaves the two sets of adds, so both catalogs get their entries in the same relative
 * order. The same constant instance is passed to both catalogs.
 */
package com.belnovio.aux.aux.shipping;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * Catalog of international commercial terms.
 */
public class Incoterm {
    /**
     * Each code is the three-letter term abbreviation, and each description is its Spanish long
     * form in upper case.
     */
    public static final NamedDescription costAndFreight = new NamedDescription("CFR", "COSTE Y FLETE (PUERTO DE DESTINO CONVENIDO)", false);
    public static final NamedDescription costInsuranceFreight = new NamedDescription("CIF", "COSTE, SEGURO Y FLETE (PUERTO DE DESTINO CONVENIDO)", false);
    public static final NamedDescription carriagePaid = new NamedDescription("CPT", "TRANSPORTE PAGADO HASTA (EL LUGAR DE DESTINO CONVENIDO)", false);
    public static final NamedDescription carriageInsurancePaid = new NamedDescription("CIP", "TRANSPORTE Y SEGURO PAGADOS HASTA (LUGAR DE DESTINO CONVENIDO)", false);
    public static final NamedDescription deliveredAtFrontier = new NamedDescription("DAF", "ENTREGADA EN FRONTERA (LUGAR CONVENIDO)", false);
    public static final NamedDescription deliveredAtPlace = new NamedDescription("DAP", "ENTREGADA EN LUGAR", false);
    public static final NamedDescription deliveredAtTerminal = new NamedDescription("DAT", "ENTREGADA EN TERMINAL", false);
    public static final NamedDescription deliveredExShip = new NamedDescription("DES", "ENTREGADA SOBRE BUQUE (PUERTO DE DESTINO CONVENIDO)", false);
    public static final NamedDescription deliveredExQuay = new NamedDescription("DEQ", "ENTREGADA EN MUELLE (PUERTO DE DESTINO CONVENIDO)", false);
    public static final NamedDescription deliveredDutyUnpaid = new NamedDescription("DDU", "ENTREGADA DERECHOS NO PAGADOS (LUGAR DE DESTINO CONVENIDO)", false);
    public static final NamedDescription deliveredDutyPaid = new NamedDescription("DDP", "ENTREGADA DERECHOS PAGADOS (LUGAR DE DESTINO CONVENIDO)", false);
    public static final NamedDescription deliveredAtPlaceUnloaded = new NamedDescription("DPU", "ENTREGADA Y DESCARGADA EN LUGAR ACORDADO.", false);
    public static final NamedDescription exWorks = new NamedDescription("EXW", "EN FABRICA (LUGAR CONVENIDO)", false);
    public static final NamedDescription freeCarrier = new NamedDescription("FCA", "FRANCO TRANSPORTISTA (LUGAR DESIGNADO)", false);
    public static final NamedDescription freeAlongsideShip = new NamedDescription("FAS", "FRANCO AL COSTADO DEL BUQUE (PUERTO DE CARGA CONVENIDO)", false);
    public static final NamedDescription freeOnBoard = new NamedDescription("FOB", "FRANCO A BORDO (PUERTO DE CARGA CONVENIDO)", false);

    /**
     * Receives all sixteen terms, in declaration order.
     */
    public static final DescriptionCatalog catalog = new DescriptionCatalog();
    // Holds only a subset of the terms
    public static final DescriptionCatalog alternateCatalog = new DescriptionCatalog();

    static {
        // Each term is added to catalog first and, when it belongs to the subset, to
        // alternateCatalog right after; removing either line of a pair drops the term from only
        // that catalog.
        catalog.add(costAndFreight);
        alternateCatalog.add(costAndFreight);
        catalog.add(costInsuranceFreight);
        alternateCatalog.add(costInsuranceFreight);
        catalog.add(carriagePaid);
        alternateCatalog.add(carriagePaid);
        catalog.add(carriageInsurancePaid);
        alternateCatalog.add(carriageInsurancePaid);
        // DAF goes only into the full catalog. DAT, DES, DEQ, DDU and DDP below are the other five
        // terms left out of alternateCatalog.
        catalog.add(deliveredAtFrontier);
        catalog.add(deliveredAtPlace);
        alternateCatalog.add(deliveredAtPlace);
        catalog.add(deliveredAtTerminal);
        catalog.add(deliveredExShip);
        catalog.add(deliveredExQuay);
        catalog.add(deliveredDutyUnpaid);
        catalog.add(deliveredDutyPaid);
        // From DPU onward every term is added to both catalogs, so alternateCatalog ends up with
        // CFR, CIF, CPT, CIP, DAP, DPU, EXW, FCA, FAS and FOB, in that order.
        catalog.add(deliveredAtPlaceUnloaded);
        alternateCatalog.add(deliveredAtPlaceUnloaded);
        catalog.add(exWorks);
        alternateCatalog.add(exWorks);
        catalog.add(freeCarrier);
        alternateCatalog.add(freeCarrier);
        catalog.add(freeAlongsideShip);
        alternateCatalog.add(freeAlongsideShip);
        catalog.add(freeOnBoard);
        alternateCatalog.add(freeOnBoard);
    }
}
