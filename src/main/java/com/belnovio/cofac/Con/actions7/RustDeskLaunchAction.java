/*
 * Menu action that starts a named background thread running RustDeskDownloadTask, so the download
 * and launch never run on the thread that handled the click.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.ui2.MainFrame;
import com.belnovio.cofac.util2.CfdiReportUtils;

import java.io.File;

import org.springframework.context.ApplicationContext;

public class RustDeskLaunchAction extends MenuAction {

    public RustDeskLaunchAction(ApplicationContext context, MainFrame screenManager, String label) {
        super(context, screenManager, label, null);
    }

    @Override
    public void execute() {
        File targetFile;
        // When neither isRemoteMethod nor isVendeMethod holds, the file is a relative path
        // resolved against the working directory; otherwise it goes into java.io.tmpdir.
        if (!CfdiReportUtils.isRemoteMethod() && !CfdiReportUtils.isVendeMethod()) {
            targetFile = new File("cofac_rustdesk.exe");
        } else {
            targetFile = new File(System.getProperty("java.io.tmpdir"), "cofac_rustdesk.exe");
        }
        Thread thread = new Thread(new RustDeskDownloadTask(this, targetFile));
        thread.setName("EjecutarRustDeskThread");
        thread.start();
    }

}
