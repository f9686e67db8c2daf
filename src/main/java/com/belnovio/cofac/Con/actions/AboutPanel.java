/*
 * Builds the "Acerca de" panel from license data and company settings read when createComponent
 * runs, and starts owner registration, license activation and license purchase from it.
 * createComponent uses the run profile and the license to decide which links appear, and sets
 * expired when the license has lapsed so onInit can warn. getPropertySupport and registerLicence
 * share one lazily created progressDialog, run their work on a new thread, and then show that
 * dialog on the calling thread. buyLicence opens the system browser with the UID in the query
 * string. In the remote or vende profile the panel shows the server address instead of the
 * register and buy links.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.dialogs2.LicenseDialog;
import com.belnovio.cofac.Con.dialogs2.OwnerRegistrationDialog;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.dto.global.support.PropietarioDtoSupport;
import com.belnovio.cofac.update.UpdateBase;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.net.URI;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Formulario con la información de CoFac
 */
public class AboutPanel extends AbstractController {
    // <editor-fold defaultstate="collapsed" desc="Fields">
    /**
     * Indica si la licencia ha expirado.
     */
    boolean                       expired;
    /**
     * Liga de registro del propietario del producto
     */
    JLabel                        registerLabel;
    /**
     * ClickAdapter attached to registerLabel by createComponent outside the remote profile; it
     * stays null otherwise and is reassigned on each createComponent call.
     */
    MouseListener                 registerListener;
    /**
     * Cuadro de diálogo de progreso del registro.
     */
    TextAreaDialog progressDialog;
    // </editor-fold>

    @Override
    public String getTitle() {
        return "Acerca de";
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    protected JComponent createComponent() {
        // True when either the remote or the vende method is active; then the owner label is not
        // clickable, no license links are added, and the server host and port are shown instead.
        boolean remoteProfile = CfdiReportUtils.isRemoteMethod() || CfdiReportUtils.isVendeMethod();

        // Cargamos la información de la licencia
        LicenciaDto licencia = getBean(UpdateBase.class).getLicense();
        // Shown read-only in the UID field and read again by buyLicence for the purchase URL.
        String uid = getCompanyService().findNameToken("__500__");
        // A blank or whitespace-only owner becomes null, which selects one of the "register" texts
        // below.
        String propietario = StringUtils.trimToNull(getCompanyService().findNameToken("__510__"));
        BigDecimal version = getCompanyService().findDecimalByName("__000__");
        // A missing version falls back to one, so the title label never formats a null amount.
        if (version == null) {
            version = NumericUtils.ONE;
        }

        JTextField uidTf = GuiUtils.createTextField();
        uidTf.setText(uid);
        uidTf.setHorizontalAlignment(JTextField.CENTER);

        // Logotipo del producto
        JLabel logoLabel = new JLabel();
        logoLabel.setIcon(ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/cofac_logo.jpg"));
        logoLabel.setToolTipText("CoFac");

        // Información del producto
        JPanel panel = new JPanel(new MigLayout("insets 0", "push[500px!]push", "20px[]"));
        panel.setBackground(Color.white);
        panel.add(logoLabel, "span 2, center, wrap 10px");
        panel.add(new JLabel("<html><b><u>Contabilidad Fácil v" + CfdiReportUtils.formatAmount(version) + "</u></b></html>"), "wrap 2px");
        panel.add(new JLabel("Sistema enfocado para las operaciones de un Despacho Contable."), "wrap 2px");
        panel.add(new JLabel("Soporta CFD 2.2, CFDI 3.2, 3.3, 4.0 y Contabilidad Electrónica v1.1, v1.3"), "wrap 2px");
        // split 2 puts this caption and the bold label after it in one cell, pushed to the right
        // edge.
        panel.add(new JLabel("<html><b><u><font color=\"blue\">Un producto de:</font></u></b>" + "&nbsp;&nbsp;</html>"),
                "split 2, right, gapleft push");
        panel.add(GuiUtils.createBoldSizedLabel("Empresa Ejemplo", 12), "wrap 15px");

        // UID del sistem
        panel.add(DefaultComponentFactory.getInstance().createSeparator(""), "growx, wrap 5px");
        panel.add(new JLabel("UID"), "split 2, width 30!");
        panel.add(GuiUtils.setReadOnly(uidTf), "width 200!, wrap 10px");

        // Información de la licencia
        StringBuilder sb = new StringBuilder("Facturación");
        if (licencia.isPdv()) {
            sb.append(", Punto de Venta");
        }
        if (licencia.isNomina()) {
            sb.append(", Nóminas");
        }
        if (licencia.isContabilidad()) {
            sb.append(", Contabilidad con Impuestos");
        }
        panel.add(new JLabel("<html><b><u>Módulos Activos:</u></b></html>"), "split 2, width 100!");
        panel.add(new JLabel(sb.toString()), "spanx, wrap 20");

        // Soy dueño del producto?
        panel.add(new JLabel("<html><b><u>Registrado a:</u></b></html>"), "split 2, width 80!");
        // A registered owner's name is shown as is; otherwise the text depends on the profile: a
        // clickable prompt locally, or a plain notice to register on the server.
        if (propietario != null) {
            registerLabel = GuiUtils.createSimpleLabel("<html>" + propietario + "</html>");
        } else {
            if (!remoteProfile) {
                registerLabel = GuiUtils.createSimpleLabel("<html><b><u><font color=\"blue\">Clic " +
                        "aquí para Registrar Propietario de la Licencia</font></u></html>");
            } else {
                registerLabel = GuiUtils.createSimpleLabel("Realizar Registro en el Servidor");
            }
        }
        // Outside the remote profile the label gets the hand cursor and a ClickAdapter even when
        // an owner is already registered.
        if (!remoteProfile) {
            registerLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            registerLabel.addMouseListener(registerListener = new ClickAdapter(this));
        }
        panel.add(registerLabel, "growx, span, al l, wrap 20px");

        // Ponemos información con respecto a la vigencia de la licencia
        boolean sinModulos = !licencia.isPdv() && !licencia.isNomina() && !licencia.isContabilidad();
        boolean renovar = false;
        // By operator precedence, the dated branch runs when the license is both registered and
        // current, or any optional module is active, or the app service is not enabled. Example:
        // no modules, app enabled and an unregistered license give the undated message and leave
        // expired false.
        if (licencia.esRegistrado() && licencia.estaVigente() || !sinModulos || !getAppService().isEnabled()) {
            String vencimiento = licencia.getVencimiento().format(LocalDateUtils.SimpleDateFormat);
            String text = "<html>Su licencia vence el día: <b><font color=\"green\">" +
                    vencimiento + "</font></b></html>";
            // A license that is no longer current gets the red message and sets both expired,
            // which onInit reads later, and renovar.
            if (!licencia.estaVigente()) {
                expired = true;
                renovar = true;
                text = "<html>Su licencia venció el día: <b><font color=\"red\">" +
                        vencimiento + "</font></b>, adquiera una nueva licencia para " +
                        "seguir usando CoFac</html>";
            } else if (licencia.obtenerDiasDiff() < licencia.getDiasAntes()) {
                // Reached when obtenerDiasDiff is below getDiasAntes, e.g. 10 against 15, so the
                // date turns orange and the buy link appears while the license is still current.
                renovar = true;
                text = "<html>Su licencia vencerá el día: <b><font color=\"orange\">" +
                        vencimiento + "</font></b></html>";
            }
            panel.add(new JLabel(text), "span, align left, wrap 5px");
        } else {
            // The undated branch always clears expired.
            expired = false;
            panel.add(new JLabel("<html>Su licencia vencerá el día: <b><font color=\"green\">sin vencimiento debido a timbres disponibles</font></b></html>"),
                    "span, align left, wrap 5px");
        }

        // In the local profile the activation link is always added; the red buy link is added only
        // when renovar is set, that is, when the license has expired or is inside the warning
        // window.
        if (!remoteProfile) {
            // Pedir/Renovar licencia
            JLabel label = new JLabel("<html><b><u><font color=\"blue\">Clic aquí para Registrar Licencia</font></u></html>");
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            label.addMouseListener(new MouseClickListener(this));

            panel.add(label, "wrap 5px");
            if (renovar) {
                label = GuiUtils.createSimpleLabel("<html><b><u><font color=\"red\">" +
                        "¡Clic Aquí para Comprar una Licencia!</font></u></html>");
                label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                label.addMouseListener(new ClearSelectionListener(this));
                panel.add(label, "wrap 5px");
            }
        } else {
            // Host and port come from JVM system properties, not from the license or company
            // settings.
            String server = System.getProperty("cofac.http.server");
            String port = System.getProperty("cofac.http.port");
            panel.add(new JLabel("<html>Conectado a: <b>" + server + ":" + port + "</b></html>"), "span, wrap 5px");
        }

        // Términos de uso y declaración de privacidad
        JLabel terms = new JLabel("<html><b><u><font color=\"blue\">Términos y Condiciones de Uso</font></u></html>");
        terms.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        terms.addMouseListener(new TermsOfUseListener(this));
        JLabel divisor = new JLabel("<html><b><u><font color=\"blue\">Aviso de Privacidad</font></u></html>");
        divisor.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        divisor.addMouseListener(new PrivacyLinkListener(this));
        // Two 244px columns around a 6px divider, with 3px gaps, add up to 500px, the width of the
        // main panel's column.
        JPanel auxPanel = new JPanel(new MigLayout("insets 0", "[244!]3[6!]3[244!]"));
        auxPanel.setBackground(Color.white);
        auxPanel.setOpaque(false);
        auxPanel.add(terms, "al r");
        auxPanel.add(GuiUtils.createSimpleLabel("|"), "al c");
        auxPanel.add(divisor, "al l");

        // Fixed 30px gap above the links row, which is centered in the main column.
        panel.add(auxPanel, "gaptop 30!, al c");
        return panel;
    }

    /**
     * Pedimos los datos del propietario del producto
     */
    final void getPropertySupport() {
        // Same blank-to-null rule as createComponent; only a non-null owner loads the existing
        // client data to prefill the dialog.
        String propietario = StringUtils.trimToNull(getCompanyService().findNameToken("__510__"));
        // Existe un registro de propietario?
        PropietarioDtoSupport dto = null;
        if (propietario != null) {
            dto = getAppService().getClient();
        }
        // Permitimos modificar los datos de registro con que el
        // propietario adquirió el producto.
        OwnerRegistrationDialog dialog = new OwnerRegistrationDialog(getWindow());
        // When fillFormAndShow returns false the method ends here: nothing is registered and no
        // progress dialog is shown.
        if (!dialog.fillFormAndShow(dto)) {
            return;
        }

        // Realizamos el registro del propietario.

        if (progressDialog == null) {
            // Created once and reused by both registration flows; each flow resets the titles and
            // first message before showing it.
            progressDialog = new TextAreaDialog(getWindow());
        }
        progressDialog.setTitle("Registrar CoFac");
        progressDialog.setFormTitle("Registrar CoFac");
        progressDialog.showMessage("Proceso de registro de CoFac ...");
        TextAreaDialog progress = progressDialog;

        // Creamos una tarea asíncrona para evitar que la aplicación se congele
        RegistrationTask task = new RegistrationTask(this, progress, dialog);
        // RegistrationTask runs on its own named thread so the calling thread can go on to show
        // the progress dialog; unlike the licence thread, this one is not marked daemon.
        Thread t = new Thread(task);
        t.setName("RegisterClientThread");
        t.start();

        // Called after the thread starts; the task holds this same dialog instance to report into.
        progress.resetAndShow();
    }

    /**
     * Aplicamos un código de activación al sistema.
     */
    final void registerLicence() {
        LicenseDialog licence = new LicenseDialog(getWindow());
        // Cancelling the code prompt returns before any dialog or thread is created.
        if (!licence.askCode()) {
            return;
        }

        // Enviar a la instancia en ejecución el nuevo código de activación

        if (progressDialog == null) {
            progressDialog = new TextAreaDialog(getWindow());
        }
        progressDialog.setTitle("Registrar Licencia");
        progressDialog.setFormTitle("Registrar Licencia");
        progressDialog.showMessage("Proceso de registro de licencia ...");
        TextAreaDialog progress = progressDialog;

        // Creamos una tarea asíncrona para evitar que la aplicación se congele
        Thread t = new Thread(new RegisterLicenceTask(this, licence, progress));
        t.setName("RegisterLicenceThread");
        // A daemon thread does not keep the JVM alive; RegisterLicenceTask waits 500 ms before
        // applying the code so this dialog can appear.
        t.setDaemon(true);
        t.start();

        progress.resetAndShow();
    }

    /**
     * Abrimos el navegador Web predeterminado en la página de la tienda virtual de
     * CoFac para que el usuario realice una compra de licencia. Parte el número de
     * UID para que esté el valor por default y no tenga que capturarlo.
     */
    final void buyLicence() {
        // Both checks throw RuntimeException before the UID lookup, e.g. when the environment is
        // headless or the desktop has no browse action.
        if (!Desktop.isDesktopSupported()) {
            throw new RuntimeException("La clase Desktop no es soportada");
        }
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
        }

        // Obtenemos el valor del UID de la instancia en ejecución
        String uid = getCompanyService().findNameToken("__500__");

        try {
            // The UID is appended verbatim as the uid query parameter; a malformed URI or a browse
            // failure is rethrown wrapped in RuntimeException.
            desktop.browse(new URI("https://www.producto.example/comprar?uid=" + uid));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checamos si la licencia ha expirado, si es el caso mostramos un aviso.
     */
    @Override
    public void onInit() {
        // Reads run.method directly, matching "remoto" ignoring case. expired is false until
        // createComponent has run for an expired license.
        String runMethod = System.getProperty("run.method");
        boolean remoteProfile = runMethod != null && runMethod.equalsIgnoreCase("remoto");
        if (remoteProfile) {
            return;
        }
        // Beeps, then shows a modal error dialog over the window.
        if (expired) {
            Toolkit.getDefaultToolkit().beep();
            JOptionPane.showMessageDialog(getWindow(), "La licencia ha vencido, contacte a su distribuidor para " +
                    "adquirir una nueva, su periodo para regularización ha terminado.", "Mensaje", JOptionPane.ERROR_MESSAGE);
        }
    }
}
