/*
 * Defines four payment types with codes "01" to "04" as constants and adds them to one shared
 * catalog during class initialization.
 */
package com.belnovio.aux.aux.countries;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.common.util.NamedDescription;

/**
 * PaymentTypeCatalog class
 *
 */
public class PaymentTypeCatalog
{
    /**
     * Codes belong to this catalog only. The VAT entry here is "01", while TaxTypeCatalog gives
     * IVA the code "02", so codes from the two catalogs cannot be compared directly.
     */
    static final public NamedDescription vatFinalPayment=
            new NamedDescription("01","Pago definitivo IVA", false);

    static final public NamedDescription iepsFinalPayment=
            new NamedDescription("02","Pago definitivo IEPS", false);

    static final public NamedDescription isrFinalPayment=
            new NamedDescription("03","Pago definitivo ISR", false);

    static final public NamedDescription isrProvisionalPayment=
            new NamedDescription("04","Pago provisional ISR", false);

    static final public DescriptionCatalog paymentTypes=new DescriptionCatalog();

    static
    {
        paymentTypes.add(PaymentTypeCatalog.vatFinalPayment);
        paymentTypes.add(PaymentTypeCatalog.iepsFinalPayment);
        paymentTypes.add(PaymentTypeCatalog.isrFinalPayment);
        paymentTypes.add(PaymentTypeCatalog.isrProvisionalPayment);
    }
}
