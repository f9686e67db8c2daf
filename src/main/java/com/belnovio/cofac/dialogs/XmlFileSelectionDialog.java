/*
 * Dialog shown after stamping succeeded but the CFDI download failed. It asks the user to fetch
 * the XML manually from the SAT portal and pick the file. openPortal opens the portal in the
 * system browser, chooseFile fills the read-only path field from a file chooser, and onConfirm
 * checks that the chosen file exists and is writable. getFile then gives the caller the selected
 * file.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.util.GuiUtils;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.net.URI;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialogo que pide al usuario seleccionar el archivo de CFDI.
 */
@SuppressWarnings("serial") 
public class XmlFileSelectionDialog extends FormDialog {
  
  /**
   * Read-only and not focusable, so its text can only be set from code, such as chooseFile.
   */
  JTextField pathField;
    /**
     * Crea el diálogo.
     *
     * @param owner La ventana que se usará como owner.
     */
  public XmlFileSelectionDialog(Window owner) {
    super(owner);
    setTitle("Seleccionar XML de CFDI");
    setFormTitle("Seleccionar XML de CFDI");
    setFormDescription("Descargue el CFDI manualmente y seleccionelo");
  }
  
    /**
     * {@inheritDoc }
     */
  @Override
  protected JComponent createContent() {
    pathField = GuiUtils.createTextField();
    JLabel portalLabel = GuiUtils.createLinkLabel(Color.BLUE);
    portalLabel.setText("https://portalcfdi.facturaelectronica.sat.gob.mx/");
    
    JPanel main = new JPanel(new MigLayout("insets 10", "[450!][]"));
    main.add(GuiUtils.createSimpleLabel("Ocurrió un error en la descarga del CFDI pero el timbrado se realizó exitosamente."), "span 2, wrap");
    main.add(GuiUtils.createSimpleLabel("Por favor ingrese al portal del SAT, descárguelo manualmente y proporcionelo aquí."), "span 2, wrap");
    main.add(portalLabel, "span 2, wrap 15");
    main.add(GuiUtils.setNotFocusable(GuiUtils.setReadOnly(pathField)), "growx"); 
    main.add(GuiUtils.createButton( new SearchFileAction(this)), "wrap 15");
    main.add(createAcceptCancelPanel(), "span, align center");
    // The portal label gets a mouse listener built with this dialog.
    portalLabel.addMouseListener(new MouseClickAdapter(this));
    return main;
  }
  
  /**
   * Fails with a RuntimeException when Desktop or its BROWSE action is unsupported. Any exception
   * from building the URI or launching the browser is rethrown wrapped in a RuntimeException.
   */
  final void openPortal() {
    if(!Desktop.isDesktopSupported()) {
      throw new RuntimeException("La clase Desktop no es soportada");
    }
    Desktop desktop = Desktop.getDesktop();
    if(!desktop.isSupported(Desktop.Action.BROWSE)) {
      throw new RuntimeException("La apertura dinamica de páginas web no es soportada por la plataforma");
    }
    try {
      desktop.browse(new URI("https://portalcfdi.facturaelectronica.sat.gob.mx/"));
    }catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
    /**
     * El archivo seleccionado por el usuario.
     */
  public File getFile() {
    // The path is trimmed before building the File, so surrounding spaces are ignored.
    String path = StringUtils.trimToEmpty(pathField.getText());
    return new File(path);
  }
  
  final void chooseFile() {
    File file = FileChooserHelper.chooseCfdi(this);
    // A null result, from a cancelled chooser, leaves any earlier path and tooltip unchanged.
    if(file == null) {
      return;
    }
    pathField.setText(file.getAbsolutePath());
    // The tooltip repeats the full path in case it is too long to show in the field.
    pathField.setToolTipText(file.getAbsolutePath());
  }

    /**
     * Sobreescribe el método onConfirm.
     */
  @Override
  protected void onConfirm() {
    // Checks run in order: a non-blank path, then an existing file, then write permission. The
    // first failure throws a RuntimeException with a Spanish message.
    String path = StringUtils.trimToEmpty(pathField.getText());
    if(path.length() == 0)
      throw new RuntimeException("Seleccione un archivo XML válido");
    File file = getFile();
    if(!file.exists())
      throw new RuntimeException("El archivo XML no existe");
    if(!file.canWrite())
      throw new RuntimeException("El archivo XML no se puede modificar");
  }
}
