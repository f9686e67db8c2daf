/*
 * Lists the eight tax-object classifications, with codes 01 to 08, as NamedDescription constants
 * and exposes them in two ways. One is a shared DescriptionCatalog that the static block fills
 * once. The other is a fresh list that listTaxObjectTypes builds on each call.
 */
package com.belnovio.aux.catalog;

import com.belnovio.common.util.NamedDescription;

import java.util.Arrays;
import java.util.List;

public class TaxObjectType {

    public static final NamedDescription noTaxObject = new NamedDescription("01", "No objeto de impuesto.", false);

    public static final NamedDescription taxObject = new NamedDescription("02", "Sí objeto de impuesto.", false);

    public static final NamedDescription taxObjectNoBreakdown = new NamedDescription("03", "Sí objeto del impuesto y no obligado al desglose.", false);

    public static final NamedDescription taxObjectNoTaxDue = new NamedDescription("04", "Sí objeto del impuesto y no causa impuesto.", false);

  public static final NamedDescription taxObjectPodebiCredit = new NamedDescription("05", "Sí objeto del impuesto, IVA crédito PODEBI.", false);

    public static final NamedDescription taxObjectNoIvaTransfer = new NamedDescription("06", "Sí objeto del IVA, No traslado IVA.", false);

    public static final NamedDescription noIvaTransferIepsBreakdown = new NamedDescription("07", "No traslado del IVA, Sí desglose IEPS.", false);

    public static final NamedDescription noIvaTransferNoIepsBreakdown = new NamedDescription("08", "No traslado del IVA, No desglose IEPS.", false);

    public static final DescriptionCatalog catalog = new DescriptionCatalog();

    static {
        // These are the same eight entries, in the same order, as listTaxObjectTypes returns, so a
        // new constant must be added in both places to keep them matching.
        catalog.add(noTaxObject);
        catalog.add(taxObject);
        catalog.add(taxObjectNoBreakdown);
        catalog.add(taxObjectNoTaxDue);
        catalog.add(taxObjectPodebiCredit);
        catalog.add(taxObjectNoIvaTransfer);
        catalog.add(noIvaTransferIepsBreakdown);
        catalog.add(noIvaTransferNoIepsBreakdown);
    }

    public static List<NamedDescription> listTaxObjectTypes() {
        // Arrays.asList gives a fixed-size list backed by a new array on each call. Calling set
        // works, but add or remove throws UnsupportedOperationException, and changes made through
        // set never reach the catalog.
        return Arrays.asList(noTaxObject,
                taxObject,
                taxObjectNoBreakdown,
                taxObjectNoTaxDue,
                taxObjectPodebiCredit,
                taxObjectNoIvaTransfer,
                noIvaTransferIepsBreakdown,
                noIvaTransferNoIepsBreakdown);
    }

}
