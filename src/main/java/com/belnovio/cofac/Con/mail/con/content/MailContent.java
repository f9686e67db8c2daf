/*
 * Contract implemented by SaleMailContent and TicketMailContent; every value is computed on each
 * call, and the CatalogoDao may be queried or ignored.
 */
package com.belnovio.cofac.Con.mail.con.content;

import com.belnovio.cofac.report.CatalogoDao;

/**
 * Supplies the attachment name, recipient, subject and body for emailing one document. Each call
 * gets the DataService for lookups.
 */
public interface MailContent {
    String fileName(CatalogoDao dataService);
    String recipientEmail(CatalogoDao dataService);
    String subject(CatalogoDao dataService);
    String body(CatalogoDao dataService);
}
