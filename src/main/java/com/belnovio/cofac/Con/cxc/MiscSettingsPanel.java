/*
 * Builds a form of five checkboxes and a default-currency combo, each filled from the company
 * service. Each checkbox reflects whether an entry with a fixed key exists, and the currency comes
 * from a stored text token. saveMiscSettings writes the same keys back, notifies the TaskListener
 * bean with an ACTUALIZACION task and confirms in a dialog. createComponent must run before
 * saving, because it creates every component the save reads.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.actions.AbstractController;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.facade2.TaskListener;
import com.belnovio.cofac.facade2.TaskType;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class MiscSettingsPanel extends AbstractController {

  JCheckBox autoUpdateCheck;
  JCheckBox uppercaseCheck;
  JCheckBox uppercaseRemoteCheck;
  JCheckBox disableWebServiceCheck;
  JCheckBox restApiCheck;
  JComboBox currencyCombo;

  @Override
  public String getTitle() {
    return null;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  protected JComponent createComponent() {
    // The currencies are fetched first so the combo holds its items before the stored selection is
    // applied further down.
    List list = getCompanyService().listMonedas();
    autoUpdateCheck = GuiUtils.createCheckBox("Deshabilitar proceso de actualizaciones automáticas");
    uppercaseCheck = GuiUtils.createCheckBox("Convertir todo a mayúsculas (requiere reiniciar CoFac Servidor)");
    uppercaseRemoteCheck = GuiUtils.createCheckBox("Convertir todo a mayúsculas en clientes remotos (requiere reiniciar los CoFac remotos)");
    disableWebServiceCheck = GuiUtils.createCheckBox("Deshabilitar el arranque del servicio web (permite la conexión de los CoFac Remotos, requiere reiniciar CoFac Servidor)");
    restApiCheck = GuiUtils.createCheckBox("Iniciar el Rest API para Facturación (depende del servicio web, requiere reiniciar CoFac Servidor)");
    currencyCombo = GuiUtils.createComboBox();
    // Only each currency's code goes into the combo, so both the selection and the saved value are
    // plain code strings, not MonedaDto objects.
    for (MonedaDto dto : (List<MonedaDto>) list) {
      currencyCombo.addItem(dto.getCodigo());
    }
    // Each checkbox starts checked when an entry with its key exists. saveMiscSettings writes
    // these same keys, so a key changed here must also change there.
    autoUpdateCheck.setSelected(getCompanyService().existsByName("__1005__"));
    uppercaseCheck.setSelected(getCompanyService().existsByName("__1002__"));
    uppercaseRemoteCheck.setSelected(getCompanyService().existsByName("__1003__"));
    disableWebServiceCheck.setSelected(getCompanyService().existsByName("__1020__"));
    restApiCheck.setSelected(getCompanyService().existsByName("__1021__"));
    // The stored token is used directly as the selected item, so it has to equal one of the codes
    // added above to match an entry.
    currencyCombo.setSelectedItem(getCompanyService().findNameToken("__1004__"));
    JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[50!]3[fill]"));
    panel.add(DefaultComponentFactory.getInstance().createSeparator("Configuraciones Misceláneas"), "span, growx, wrap");
    panel.add(autoUpdateCheck, "span, al l, wrap");
    panel.add(uppercaseCheck, "span, al l, wrap");
    panel.add(uppercaseRemoteCheck, "span, al l, wrap");
    panel.add(disableWebServiceCheck, "span, al l, wrap");
    panel.add(restApiCheck, "span, al l, wrap");
    panel.add(GuiUtils.createSimpleLabel("Moneda Predeterminada"));
    panel.add(currencyCombo, "growx, wrap 15");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MiscSaveAction(this))), "al l");
    return panel;
  }

  /**
   * Writes every setting in turn without any validation, then fires the update task and shows the
   * confirmation. A failure in one write leaves the earlier writes already done.
   */
  final void saveMiscSettings() {
    getCompanyService().setFlag("__1005__", autoUpdateCheck.isSelected());
    getCompanyService().setFlag("__1002__", uppercaseCheck.isSelected());
    getCompanyService().setFlag("__1003__", uppercaseRemoteCheck.isSelected());
    getCompanyService().setFlag("__1020__", disableWebServiceCheck.isSelected());
    getCompanyService().setFlag("__1021__", restApiCheck.isSelected());
    // trimToEmpty turns a null selection, as with an empty currency list, into empty text and
    // strips padding, so " ABC " is stored as "ABC".
    getCompanyService().setText("__1004__", StringUtils.trimToEmpty((String) currencyCombo.getSelectedItem()));
    getBean(TaskListener.class).onTask(TaskType.ACTUALIZACION);
    JOptionPane.showMessageDialog(getWindow(), "Las configuraciones se han sido guardadas", "Información", JOptionPane.INFORMATION_MESSAGE);
  }
}
