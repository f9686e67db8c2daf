/*
 * Declares twenty-eight constant payment concepts and gathers them into one shared
 * DescriptionCatalog. Each concept is a NamedDescription that pairs a two-digit code with a
 * Spanish label and passes false as its third argument. The static block adds every constant once,
 * when the class is first initialized. Reading paymentConcepts from elsewhere triggers that
 * initialization, so callers see a filled catalog without calling anything first.
 */
package com.belnovio.aux.aux.countries;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * PaymentConceptCatalog class
 *
 */
public class PaymentConceptCatalog
{
    /**
     * Codes are two-digit strings "01" to "28", one per field, in declaration order.
     */
    static final public NamedDescription professionalServices=
        new NamedDescription("01","Servicios profesionales", false);

    /**
     * Callers reach each concept through its field, so renaming a field breaks them even though
     * the code and label stay the same.
     */
    static final public NamedDescription royalties=
        new NamedDescription("02","Regalías por derechos de autor", false);

    static final public NamedDescription groundFreight=
        new NamedDescription("03","Autotransporte terrestre de carga", false);

    static final public NamedDescription commissionServices=
        new NamedDescription("04","Servicios prestados por comisionistas", false);

    static final public NamedDescription leasing=
        new NamedDescription("05","Arrendamiento", false);

    /**
     * 06 and 19 both cover sale of shares; 19 adds stock exchange operations, and the two codes
     * stay distinct.
     */
    static final public NamedDescription shareSaleConcept=
        new NamedDescription("06","Enajenación de acciones", false);

    /**
     * The whole list of intermediaries is part of one label, not separate entries, and LIEPS is
     * kept as it stands in the text.
     */
    static final public NamedDescription mediatedGoodsSale=
        new NamedDescription("07","Enajenación de bienes objeto de la LIEPS, a través de mediadores, agentes, representantes, corredores, consignatarios o distribuidores", false);

    /**
     * 08 and 11 are the sale and acquisition sides for goods recorded in escritura pública; 09 and
     * 12 are the same pair without it.
     */
    static final public NamedDescription realEstateSale=
        new NamedDescription("08","Enajenación de bienes inmuebles consignada en escritura pública", false);

    static final public NamedDescription otherGoodsSale=
        new NamedDescription("09","Enajenación de otros bienes, no consignada en escritura pública", false);

    static final public NamedDescription industrialWasteAcquisition=
        new NamedDescription("10","Adquisición de desperdicios industriales", false);

    static final public NamedDescription realEstateAcquisition=
        new NamedDescription("11","Adquisición de bienes consignada en escritura pública", false);

    static final public NamedDescription otherGoodsAcquisition=
        new NamedDescription("12","Adquisición de otros bienes, no consignada en escritura pública", false);

    /**
     * AFORE is used as it stands in the label, and this concept is one code, 13.
     */
    static final public NamedDescription aforeWithdrawals=
        new NamedDescription("13","Otros retiros de AFORE", false);

    static final public NamedDescription dividendsDistributed=
        new NamedDescription("14","Dividendos o utilidades distribuidas", false);

    /**
     * The distributable remnant has its own code, 15, apart from the dividends and distributed
     * profits of 14.
     */
    static final public NamedDescription distributableRemnant=
        new NamedDescription("15","Remanente distribuible", false);

    /**
     * Several concepts repeat kinds from IncomeKindCatalog under other codes, for example interest
     * is 16 here and 128 there, prizes 20 here and 4096 there; codes are not interchangeable
     * between the two catalogs.
     */
    static final public NamedDescription interestConcept=
        new NamedDescription("16","Intereses", false);

    /**
     * Leasing through a trust is 17, a separate concept from plain leasing at 05 and from
     * non-business trusts at 21.
     */
    static final public NamedDescription trustLeaseConcept=
        new NamedDescription("17","Arrendamiento en fideicomiso", false);

    static final public NamedDescription foreignResidentPayments=
        new NamedDescription("18","Pagos realizados a favor de residentes en el extranjero", false);

    static final public NamedDescription stockExchangeOperations=
        new NamedDescription("19","Enajenación de acciones u operaciones en bolsa de valores", false);

    static final public NamedDescription prizesConcept=
        new NamedDescription("20","Obtención de premios", false);

    static final public NamedDescription nonBusinessTrustConcept=
        new NamedDescription("21","Fideicomisos que no realizan actividades empresariales", false);

    static final public NamedDescription personalRetirementPlans=
        new NamedDescription("22","Planes personales de retiro", false);

    /**
     * Deductible real mortgage interest is 23, separate from general interest at 16, so the two
     * must not be merged when a concept is picked.
     */
    static final public NamedDescription deductibleMortgageInterest=
        new NamedDescription("23","Intereses reales deducibles por créditos hipotecarios", false);

    static final public NamedDescription derivativeOperations=
        new NamedDescription("24","Operaciones Financieras Derivadas de Capital", false);

    /**
     * Code 25 is the catch-all for withholdings that fit no other concept.
     */
    static final public NamedDescription otherWithholdings=
        new NamedDescription("25","Otro tipo de retenciones", false);

    /**
     * Codes 26 to 28 come after the catch-all 25, so 25 is not the highest code. Logic that treats
     * the last or highest code as "other" would pick the wrong concept.
     */
    static final public NamedDescription technologyPlatformServices=
        new NamedDescription("26","Servicios mediante Plataformas Tecnológicas", false);

    static final public NamedDescription financialSectorConcept=
        new NamedDescription("27","Sector Financiero", false);

    static final public NamedDescription rifTaxpayerPayments=
        new NamedDescription("28","Pagos y retenciones a Contribuyentes del RIF", false);

    /**
     * Filled only by the add calls below.
     */
    static final public DescriptionCatalog paymentConcepts=new DescriptionCatalog();

    // Concepts 01 to 28 are all listed in the catalog
    static
    {
        // Every add names its field through the class name, and Java runs static field
        // initializers and static blocks in textual order. The fields above are therefore already
        // set here. If this block moved above the declarations, the qualified names would still
        // compile but would add null.
        paymentConcepts.add(PaymentConceptCatalog.professionalServices);
        paymentConcepts.add(PaymentConceptCatalog.royalties);
        paymentConcepts.add(PaymentConceptCatalog.groundFreight);
        paymentConcepts.add(PaymentConceptCatalog.commissionServices);
        paymentConcepts.add(PaymentConceptCatalog.leasing);
        // Code 06 is added here and the related 19 further down. Both stay in the catalog as
        // separate entries.
        paymentConcepts.add(PaymentConceptCatalog.shareSaleConcept);
        paymentConcepts.add(PaymentConceptCatalog.mediatedGoodsSale);
        paymentConcepts.add(PaymentConceptCatalog.realEstateSale);
        paymentConcepts.add(PaymentConceptCatalog.otherGoodsSale);
        paymentConcepts.add(PaymentConceptCatalog.industrialWasteAcquisition);
        paymentConcepts.add(PaymentConceptCatalog.realEstateAcquisition);
        paymentConcepts.add(PaymentConceptCatalog.otherGoodsAcquisition);
        paymentConcepts.add(PaymentConceptCatalog.aforeWithdrawals);
        paymentConcepts.add(PaymentConceptCatalog.dividendsDistributed);
        paymentConcepts.add(PaymentConceptCatalog.distributableRemnant);
        paymentConcepts.add(PaymentConceptCatalog.interestConcept);
        paymentConcepts.add(PaymentConceptCatalog.trustLeaseConcept);
        paymentConcepts.add(PaymentConceptCatalog.foreignResidentPayments);
        paymentConcepts.add(PaymentConceptCatalog.stockExchangeOperations);
        paymentConcepts.add(PaymentConceptCatalog.prizesConcept);
        paymentConcepts.add(PaymentConceptCatalog.nonBusinessTrustConcept);
        paymentConcepts.add(PaymentConceptCatalog.personalRetirementPlans);
        paymentConcepts.add(PaymentConceptCatalog.deductibleMortgageInterest);
        paymentConcepts.add(PaymentConceptCatalog.derivativeOperations);
        // The catch-all 25 is added before 26 to 28, so the last entry added is not the catch-all.
        paymentConcepts.add(PaymentConceptCatalog.otherWithholdings);
        // The adds run 01 to 28 in code order.
        paymentConcepts.add(PaymentConceptCatalog.technologyPlatformServices);
        paymentConcepts.add(PaymentConceptCatalog.financialSectorConcept);
        // A new concept needs both a field above and an add in this block. A field declared
        // without an add exists as a constant but is absent from paymentConcepts.
        paymentConcepts.add(PaymentConceptCatalog.rifTaxpayerPayments);
    }
}
