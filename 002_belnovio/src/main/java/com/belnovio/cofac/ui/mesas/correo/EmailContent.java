package com.belnovio.cofac.ui.mesas.correo;

import com.belnovio.cofac.report.DataService;

/**
 * Supplies the attachment name, recipient, subject and body for emailing one document. Each call
 * gets the DataService for lookups.
 */
public interface EmailContent {
    String fileName(DataService dataService);
    String recipientEmail(DataService dataService);
    String subject(DataService dataService);
    String body(DataService dataService);
}
