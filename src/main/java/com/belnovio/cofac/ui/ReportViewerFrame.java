/*
 * Window that shows a filled Jasper report in a PagedPanel filling its center, handing that panel
 * the application context and hyperlink listener.
 */
package com.belnovio.cofac.ui;

import java.awt.BorderLayout;

import javax.swing.JFrame;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JRHyperlinkListener;

import org.springframework.context.ApplicationContext;

public class ReportViewerFrame extends JFrame {

    public ReportViewerFrame(
            final JasperPrint jasperPrint, final ApplicationContext ctx,
            final JRHyperlinkListener hl) {
        super("Visor de Reportes - CoFac");
        setLayout(new BorderLayout());

        add(new PagedPanel(jasperPrint, ctx, hl), BorderLayout.CENTER);

        // Closing only hides the frame, so the same instance can be shown again.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }
}
