/*
 * Cancels one stamped CFDI through SatStampClient, using values fixed in the code. It reads two
 * certificate and key pairs into memory, logs in with the FIEL pair, loads the cancel form,
 * submits the cancellation signed with the CSD pair, and then logs out.
 */
package com.belnovio.aux.demo;

import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.aux.auX.AuX.records.SatStampClient;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class CfdiCancelDemo {

    public static void run(String[] args) {
        String rfc = "EJEM800101AA1";
        String uuid = "UUID";
        String fielPassword = "keyPass";
        String csdPassword = "keyPass";

        byte[] fielCer;
        byte[] fielKey;
        byte[] csdCer;
        byte[] csdKey;

        // Any read failure is rethrown unchecked, so the demo stops before a client is created or
        // a login is attempted.
        try {
            fielCer = FileUtils.readFileToByteArray(new File("C:\\fiel.cer"));
            fielKey = FileUtils.readFileToByteArray(new File("C:\\fiel.key"));
            csdCer = FileUtils.readFileToByteArray(new File("C:\\csd.cer"));
            csdKey = FileUtils.readFileToByteArray(new File("C:\\csd.key"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        SatStampClient client = new SatStampClient(rfc);
        client.login(fielCer, fielKey, fielPassword);

        client.loadCancelForm();

        client.cancel(uuid, CancelReasonCatalog.ISSUED_WITH_ERRORS_UNRELATED.getName(), "", csdCer, csdKey, csdPassword);
        client.logout();

    }
}
