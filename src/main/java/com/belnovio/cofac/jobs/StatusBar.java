/*
 * Builds, once per instance, a Swing status bar. It shows the application version, then either the
 * server address or a CoFac Enlace link status, then the Java runtime, and finally a memory bar
 * refreshed every second by a Swing Timer. Which labels appear depends on whether CfdiReportUtils
 * reports a remote or vende method, and on a flag read from DataAccess. The click listeners are
 * given this instance. toggleLink starts or stops the link through processMonitor, connecting on a
 * background daemon thread. Every change to the link label goes through setLinkStatus on the event
 * thread.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.cofac.StartupLauncher;
import com.belnovio.cofac.facade2.PanelFactory;
import com.belnovio.cofac.facade2.ProcessMonitor;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class StatusBar implements PanelFactory {

  /**
   * Supplies the stored version and the link flag that are read when the panel is built.
   */
  @Autowired DataAccess dataAccess;

  /**
   * Optional, so this stays null when no qualifying ProcessMonitor bean exists. toggleLink needs
   * it to be non-null.
   */
  @Autowired(required = false)
  @Qualifier("server")
  ProcessMonitor processMonitor;

  /**
   * Owner of the dialogs shown by toggleLink; it is set only on the first createPanel call.
   */
  Window parentWindow;
  JPanel panel;
  /**
   * Non-null only outside server mode and only when the link flag is set. setLinkStatus and
   * toggleLink assume it exists.
   */
  JLabel statusLabel;
  /**
   * Holds the one-second memory refresh timer started in buildPanel.
   */
  Timer refreshTimer;

  @Override
  public JPanel createPanel(java.awt.Window parentWindow) {
    // The panel is cached, so repeated calls return the same components and start only one timer.
    // The parentWindow passed on later calls is ignored.
    if (panel == null) {
      this.parentWindow = parentWindow;
      panel = buildPanel();
    }
    return panel;
  }

  protected JPanel buildPanel() {

    JPanel panel = null;
    // A missing stored version is shown as 1 and is formatted through formatAmount.
    BigDecimal version = dataAccess.findDecimalByName("__000__");
    boolean hasCofacLink = dataAccess.existsByName("__360__");

    if (version == null) {
      version = NumericUtils.ONE;
    }
    JLabel appVersion = GuiUtils.createSimpleLabel(String.format("CoFac v%s", CfdiReportUtils.formatAmount(version)));
    appVersion.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    appVersion.addMouseListener(new ReportClickListener(this));
    // In dev mode the version label is painted red.
    if (CfdiReportUtils.isDevMode()) {
      appVersion.setForeground(Color.red);
    }

    // A remote or vende method counts as server mode, which shows the server address in place of
    // the link status.
    boolean isServer = (CfdiReportUtils.isRemoteMethod() || CfdiReportUtils.isVendeMethod());
    JLabel serverInfo = null;
    if (isServer) {
      // Without a job handle, the address comes from the cofac.http.server and cofac.http.port
      // system properties. If either is unset, String.format prints "null".
      if (StartupLauncher.jobHandle == null) {
        String ip = System.getProperty("cofac.http.server");
        String port = System.getProperty("cofac.http.port");
        serverInfo = GuiUtils.createSimpleLabel(String.format("Servidor: %s:%s", ip, port));
      } else {
        serverInfo = GuiUtils.createSimpleLabel("Servidor: CoFac Enlace");
      }
    } else {
      if (hasCofacLink) {
        statusLabel = GuiUtils.createSimpleLabel("desconectado");
        statusLabel.setForeground(Color.red);
      }
    }

    // A range of 0 to 1000 gives the bar a resolution of a tenth of a percent. The text is a
    // placeholder until the first callback below runs.
    JProgressBar rambar = new JProgressBar();
    rambar.setMinimum(0);
    rambar.setMaximum(1000);
    rambar.setStringPainted(true);
    rambar.setString("0 MB de 0 GB");

    // Each column spec must match the components added below. The link variant adds version,
    // separator, caption and status before push; server mode adds version, separator and address;
    // the plain variant adds only the version. All three then end with the runtime caption, the
    // runtime and the fixed 150-pixel bar.
    if (!isServer) {
      if (hasCofacLink) {
        panel = new JPanel(new MigLayout("insets 2 2 2 15", "[]4[]4[]2[]push[]5[]5[150!]"));
      } else {
        panel = new JPanel(new MigLayout("insets 2 2 2 15", "[]push[]5[]5[150!]"));
      }
    } else {
      panel = new JPanel(new MigLayout("insets 2 2 2 15", "[]4[]4[]push[]5[]5[150!]"));
    }
    panel.add(appVersion, "gapleft 10");
    if (!isServer && hasCofacLink) {
      panel.add(GuiUtils.createSimpleLabel("|"), "growy");
      panel.add(GuiUtils.createSimpleLabel("CoFac Enlace: "));
      panel.add(statusLabel);
    } else if (isServer) {
      panel.add(GuiUtils.createSimpleLabel("|"), "growy");
      panel.add(serverInfo);
    }

    panel.add(GuiUtils.createBoldLabel("Ejecut\u00e1ndose en: "));
    panel.add(
        GuiUtils.createSimpleLabel(
            String.format(
                "%s %s", System.getProperty("java.vendor"), System.getProperty("java.version"))));
    panel.add(rambar, "h 18!");

    // Only the link status label is clickable. In server mode, or without the flag, it is null and
    // gets no listener.
    if (statusLabel != null) {
      statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      statusLabel.addMouseListener(new UpdateClickListener(this));
    }
    // Megabytes come from integer division before widening, so fractions of a megabyte are
    // dropped. The bar compares totalMemory with totalMemory plus freeMemory, scaled to 1000. For
    // example, total 512 and free 512 give max 1024, a value of 500 and the text "512 MB de 1024
    // MB". Only values above 1024 MB switch to GB with two decimals.
    ActionListener timerCallback =
        event -> {
          Runtime runtime = Runtime.getRuntime();
          double total = runtime.totalMemory() / (1024 * 1024);
          double max = total + (runtime.freeMemory() / (1024 * 1024));

          String totalStr = String.format("%d MB", (int) total);
          String maxStr = String.format("%d MB", (int) max);
          // Computed before the GB conversion, while both values are still in megabytes.
          double percentage = (total * 1000) / max;

          if (total > 1024) {
            total = total / 1024;
            totalStr = String.format("%.2f GB", total);
          }
          if (max > 1024) {
            max = max / 1024;
            maxStr = String.format("%.2f GB", max);
          }
          rambar.setValue((int) percentage);
          rambar.setString(String.format("%s de %s", totalStr, maxStr));
          rambar.setToolTipText(String.format("%s utilizados de %s disponibles", totalStr, maxStr));
        };

    // Called once directly so the bar shows real figures before the first tick. The event argument
    // is unused, so null is accepted.
    timerCallback.actionPerformed(null);
    // A Swing Timer fires on the event dispatch thread, so the callback may update rambar
    // directly.
    refreshTimer = new Timer(1000, timerCallback);
    refreshTimer.start();
    rambar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    rambar.addMouseListener(new MemoryReleaseListener(this));

    return (panel);
  }

  final void openUpdatesPage() {
    // Failures are thrown as RuntimeException rather than shown to the user, which leaves their
    // handling to the caller.
    if (!Desktop.isDesktopSupported()) {
      throw new RuntimeException("La clase Desktop no es soportada");
    }
    Desktop desktop = Desktop.getDesktop();
    if (!desktop.isSupported(Desktop.Action.BROWSE)) {
      throw new RuntimeException("La apertura dinamica de p\u00e1ginas web no es soportada por la plataforma");
    }
    try {
      desktop.browse(new URI("https://docs.product.example/actualizaciones"));
    } catch (Exception ex2) {
      throw new RuntimeException(ex2);
    }
  }

  final void toggleLink() {
    // The running state decides whether the click disconnects or connects. Either way the user
    // must confirm with OK, and any other choice returns without changes.
    if (processMonitor.isRunning()) {
      if (JOptionPane.showConfirmDialog(
              parentWindow,
              String.format("La conexi\u00f3n se encuentra establecida, \u00bfDesea terminarla?"),
              "Confirmaci\u00f3n",
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.WARNING_MESSAGE)
          != JOptionPane.OK_OPTION) {
        return;
      }
      try {
        // Detach runs on the calling thread. The label changes only if detach succeeds; otherwise
        // the error is shown and the label keeps its text.
        processMonitor.detach(null);
        setLinkStatus("desconectado", Color.red);
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(
            parentWindow,
            CatalogConstants.errorMessage(ex),
            "Error",
            JOptionPane.ERROR_MESSAGE);
      }
    } else {
      if (JOptionPane.showConfirmDialog(
              parentWindow,
              String.format("\u00bfDesea establecer la conexi\u00f3n con CoFac Enlace?"),
              "Confirmaci\u00f3n",
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.INFORMATION_MESSAGE)
          != JOptionPane.OK_OPTION) {
        return;
      }
      ProgressDialog progressDialog = new ProgressDialog(parentWindow);
      // The status is set before the thread starts, so the label changes at once. The thread sets
      // the final state.
      setLinkStatus("conectando...", new Color(14726179));
      // connects in the background while the dialog is shown
      Thread thread =
          new Thread(
              () -> {
                // The half-second pause lets the progress dialog appear before attach begins.
                try {
                  // short pause to display the window
                  Thread.sleep(500);
                } catch (InterruptedException ie) {
                  // ignored
                }

                try {
                  processMonitor.attach(progressDialog);
                  setLinkStatus("conectado", new Color(0x08900A));
                } catch (Exception ex) {
                  setLinkStatus("desconectado", Color.red);
                  ex.printStackTrace();
                  // This code runs on the background thread, so the error dialog is posted to the
                  // event thread.
                  SwingInvoker.invokeLater(
                      () ->
                          JOptionPane.showMessageDialog(
                              progressDialog,
                              CatalogConstants.errorMessage(ex),
                              "Error",
                              JOptionPane.ERROR_MESSAGE));

                } finally {
                  // Hides the dialog whether attach succeeded or failed.
                  progressDialog.hideProgress();
                }
              });

      thread.setName("UpCofacLinkThread");
      // As a daemon thread, a pending connection does not keep the JVM alive on exit.
      thread.setDaemon(true);
      thread.start();
      // displays the dialog
      progressDialog.updateTitleAndMessages(
          "CoFac Enlace", "Estableciendo tunel de acceso hacia CoFac Enlace");
    }
  }

  /**
   * Posts the change to the event thread because toggleLink's background thread also calls this.
   * statusLabel must be non-null.
   */
  private void setLinkStatus(String s, Color color) {
    SwingInvoker.invokeLater(
        () -> {
          statusLabel.setText(s);
          statusLabel.setForeground(color);
        });
  }
}
