/*
 * Picks an electoral entity from ElectoralCatalog, an optional local or federal scope, and a list
 * of accounting keys typed one per line. cargarEntidad builds the layout, prefills the form from
 * an IneEntidadDto when one is given, and shows the dialog. The getters then read the chosen
 * values. tipoProceso decides whether a scope applies and how many keys are allowed. tipoComite
 * decides whether an entity already in entidadesRegistradas is rejected. onConfirm applies these
 * checks and throws on the first one that fails.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.aux.catalog.ElectoralCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.support.IneEntidadDto;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class EntidadDialog extends FormDialog {

  String tipoProceso;
  String tipoComite;
  /**
   * Names of entities already registered; checked only for state-level committee types.
   */
  List<String> entidadesRegistradas;

  JComboBox entidadCombo;
  ButtonGroup ambitoGroup;
  JRadioButton ambitoLocal;
  JRadioButton ambitoFederal;
  JTextArea clavesContabilidadArea;

  public EntidadDialog(Window parent, String tipoProceso, String tipoComite, List<String> entidadesRegistradas) {
    super(parent);
    this.tipoProceso = tipoProceso;
    this.tipoComite = tipoComite;
    this.entidadesRegistradas = entidadesRegistradas;
    setTitle("Entidad");
    setFormTitle("displayName");
    setFormDescription("Los campos con asterisco (*) son obligatorios");
  }

  @Override
  protected JComponent createContent() {
    entidadCombo =  GuiUtils.createComboBox();
    ElectoralCatalog.catalog.fillComboBox(entidadCombo);
    GuiUtils.makeAutocompletionComboBox(entidadCombo);
    ambitoGroup = new ButtonGroup();
    ambitoLocal = GuiUtils.createRadioButton("Ámbito Local");
    ambitoFederal = GuiUtils.createRadioButton("Ámbito Federal");
    clavesContabilidadArea = GuiUtils.createTextArea();
    JPanel base = new JPanel(new MigLayout("insets 10", "[]5[250!]"));
    base.add(GuiUtils.createBoldLabel("Entidad (*)"), "al r");
    base.add(entidadCombo, "growx, wrap");
    base.add(ambitoLocal, "al r");
    base.add(ambitoFederal, "al l, wrap");
    base.add(GuiUtils.createSimpleLabel("Claves de Contabilidad"), "al r, aligny c");
    base.add(new JScrollPane(clavesContabilidadArea), "h 150!, growx, wrap 15");
    base.add(createAcceptCancelPanel(), "span, center");
    ambitoGroup.add(ambitoLocal);
    ambitoGroup.add(ambitoFederal);
    // In the "Ordinario" process there is no scope, so both radio buttons are disabled and
    // getAmbito returns null.
    if ("Ordinario".equals(tipoProceso)) {
      ambitoLocal.setEnabled(false);
      ambitoFederal.setEnabled(false);
    }
    // Enter moves focus from the combo's editor to Local, then Federal, then the keys area, then
    // the accept button.
    bindEnterNavigation((JComponent)entidadCombo.getEditor().getEditorComponent(), ambitoLocal);
    bindEnterNavigation(ambitoLocal, ambitoFederal);
    bindEnterNavigation(ambitoFederal, clavesContabilidadArea);
    bindEnterNavigation(clavesContabilidadArea, getAcceptButton());
    clavesContabilidadArea.addKeyListener(new SoloNumerosKeyListener());
    return base;
  }

  public boolean cargarEntidad(IneEntidadDto entidad) {
    buildLayout();
    if (entidad != null) {
      // The catalog item is matched by its name against claveEntidad. If nothing matches, the
      // combo keeps its current selection.
      for (int i = 0; i < entidadCombo.getItemCount(); i++) {
        if (((NamedDescription)entidadCombo.getItemAt(i)).getName().equals(entidad.getClaveEntidad())) {
          entidadCombo.setSelectedIndex(i);
          break;
        }
      }
      // Any ambito other than "Local" or "Federal" leaves both buttons unselected.
      if ("Local".equals(entidad.getAmbito())) {
        ambitoLocal.setSelected(true);
      }
      if ("Federal".equals(entidad.getAmbito())) {
        ambitoFederal.setSelected(true);
      }
      // Keys are joined with the platform line separator. getClavesContabilidad splits on an
      // optional \r before \n, so both Windows and Unix separators come back as separate keys.
      clavesContabilidadArea.setText(
        entidad.getContabilidades().stream().collect(Collectors.joining(System.getProperty("line.separator"))));
    }
    return showDialog();
  }

  public String getEntidadNombre() {
    return ((NamedDescription)entidadCombo.getSelectedItem()).getName();
  }

  public String getEntidadDescripcion() {
    return ((NamedDescription)entidadCombo.getSelectedItem()).getDescription();
  }

  public String getAmbito() {
    // When neither button is selected this returns "Federal", but outside "Ordinario" onConfirm
    // rejects that case first.
    return "Ordinario".equals(tipoProceso) ? null: (ambitoLocal.isSelected() ? "Local" : "Federal");
  }

  public List<String> getClavesContabilidad() {
    // Blank text yields an empty list. Each line is trimmed and blank lines are dropped; for
    // example, "12\n\n 345 \r\n" gives ["12", "345"].
    String valor = StringUtils.trimToNull(clavesContabilidadArea.getText());
    List<String> lista = new ArrayList<>();
    if (valor != null) {
      String[] lineas = valor.split("\\r?\\n");
      for (String s : lineas) {
        String linea = StringUtils.trimToEmpty(s);
        if (linea.length() > 0) {
          lista.add(linea);
        }
      }
    }
    return lista;
  }

  @Override
  public void onConfirm() {
    // The checks run in this order, so the user sees only the first failing message.
    if (entidadCombo.getSelectedItem() == null) {
      throw new RuntimeException("La entidad es requerida");
    }
    if (!"Ordinario".equals(tipoProceso) && !ambitoFederal.isSelected() && !ambitoLocal.isSelected()) {
      throw new RuntimeException("El ámbito es requerido");
    }
    List<String> lista = getClavesContabilidad();
    // Spring's Assert throws IllegalArgumentException with the given message when the list is
    // empty.
    Assert.notEmpty(lista, "Debe agregar al menos una clave de contabilidad");
    // Duplicate entities are refused only for the two state committee types; other committee types
    // may repeat an entity.
    if ("Ejecutivo Estatal".equals(tipoComite) || "Directivo Estatal".equals(tipoComite)) {
      Assert.isTrue(!entidadesRegistradas.contains(getEntidadNombre()),
        "Para tipo de comite estatal, no se permite duplicar el estado");
    }
    if ("Ordinario".equals(tipoProceso)) {
      Assert.isTrue(lista.size() == 1, "Para tipo de proceso Ordinario, solo se permite una clave de contabilidad");
    }
    for (String s : lista) {
      // The length is counted in characters on the trimmed line, so a key of up to 6 characters
      // passes.
      if (StringUtils.trimToEmpty(s).length() > 6) {
        throw new RuntimeException("Las claves de contabilidad deben ser de máximo 6 dígitos");
      }
    }
  }

}
