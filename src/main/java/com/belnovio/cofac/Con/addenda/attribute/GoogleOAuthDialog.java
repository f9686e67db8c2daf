/*
 * Guides the user through granting Google OAuth2 permission to send mail and captures the
 * resulting authorization code. createContent shows an explanation, the required scope and client
 * id, a sign-in image meant to open authUrl in the system browser through openBrowser, and a text
 * area where the user pastes the code Google returns. isAccepted builds and shows the dialog.
 * getCode returns the pasted text trimmed, and onConfirm refuses an empty code.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Window;
import java.net.URI;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class GoogleOAuthDialog extends FormDialog {
    String authUrl;
    JTextArea codeArea;

    public GoogleOAuthDialog(Window parent, String authUrl) {
        super(parent);
        this.authUrl = authUrl;
        setTitle("Autorizacion Google OAuth2");
        setFormTitle("Pantalla de Autorización");
        setFormDescription("Genere y proporcione el código de autorización");
    }

    @Override protected JComponent createContent() {
        ImageIcon logo = ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/cofac_logo.jpg");
        JLabel logoLabel = GuiUtils.createSimpleLabel();
        logoLabel.setIcon(logo);
        logoLabel.setToolTipText("CoFac");
        ImageIcon google = ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/btn_google_signin_light_normal_web@2x.png");
        LinkLabel linkLabel = GuiUtils.createLinkLabel(Color.black);
        linkLabel.setIcon(google);
        linkLabel.setToolTipText("Clic para iniciar sesión con la cuenta Google");
        codeArea = GuiUtils.createTextArea();
        // Wrapping at any character rather than at word boundaries lets a long unbroken code fit
        // the fixed-height area without scrolling sideways.
        codeArea.setLineWrap(true);
        codeArea.setWrapStyleWord(false);
        codeArea.setBackground(Color.white);
        JPanel panel = new JPanel(new MigLayout("insets 15", "[]"));
        panel.add(logoLabel, "al c, wrap 15");
        panel.add(
            GuiUtils.createSimpleLabel("<html>Éste mecanismo otorgará a <b>CoFac</b> permiso para poder utilizar su " +
                "cuenta Google para enviar correos en su nombre</html>"), "span, wrap");
        panel.add(GuiUtils.createBoldLabel("Alcance Requerido por CoFac"), "split 2");
        panel.add(GuiUtils.createSimpleLabel("https://www.googleapis.com/auth/gmail.send"), "grow, wrap 15");
        panel.add(GuiUtils.createBoldLabel("ID de Cliente OAuth2"), "split 2");
        panel.add(GuiUtils.createSimpleLabel("YOUR_CLIENT_ID.apps.googleusercontent.com"), "grow, wrap 15");
        panel.add(linkLabel, "al c, wrap 20");
        panel.add(GuiUtils.createBoldLabel("Pegue aquí abajo el código o token generado por Google cuando haya " +
            "otorgado permiso a CoFac"), "wrap");
        panel.add(new JScrollPane(codeArea), "grow, h 80!, wrap 20");
        panel.add(createAcceptCancelPanel(), "align center");
        // Clicks on the sign-in image are handled by ClickHandler, which receives this dialog.
        linkLabel.addMouseListener(new ClickHandler(this));
        return panel;
    }

    /**
     * Fails with a readable message when the platform has no Desktop support or cannot browse. Any
     * error from building the URI or launching the browser is rethrown wrapped in a
     * RuntimeException.
     */
    final void openBrowser() {
        if (!Desktop.isDesktopSupported()) {
            throw new RuntimeException("La clase Desktop no es soportada");
        }
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
        }
        try {
            desktop.browse(new URI(authUrl));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds the layout every time before showing the dialog, and returns whatever showDialog
     * reports.
     */
    public boolean isAccepted() {
        buildLayout();
        return showDialog();
    }

    public String getCode() {
        // Surrounding spaces and line breaks picked up while pasting are removed, so a code made
        // only of whitespace becomes empty and onConfirm rejects it.
        return StringUtils.trimToEmpty(codeArea.getText().trim());
    }

    @Override protected void onConfirm() {
        if (getCode().length() == 0) {
            throw new RuntimeException("El código es inválido");
        }
    }
}
