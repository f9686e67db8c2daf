/*
 * Asks the user to choose an email template through CurrencyUtils, using the parent task owner's
 * mail service, session and window. It stores the chosen id in the shared map under "id", where
 * the caller reads it after the run.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accounting2.CurrencyUtils;

import java.util.Map;

class EmailIdLookupTask implements Runnable {

    final InvoiceStampTask parent;
    final Map results;

    EmailIdLookupTask(InvoiceStampTask parent, Map results) {
        this.parent = parent;
        this.results = results;
    }

    @Override
    public void run() {
        int id = CurrencyUtils.chooseEmailTemplate(parent.owner.getMailService(), parent.owner.getSession(),
            parent.owner.getOwnerWindow());
        // The int is autoboxed into the raw map; the caller casts it back.
        results.put("id", id);
    }

}
