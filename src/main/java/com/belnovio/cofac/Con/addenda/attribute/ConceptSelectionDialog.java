/*
 * Shows one checkbox per entry of either the perception catalog or the deduction catalog, chosen
 * once by the perception flag, and reports the checked entries as a comma-separated list of names.
 * setSelectedCodes builds the layout, pre-checks the given codes and shows the dialog;
 * getSelectedNames then reads the checkboxes back in catalog order. The checkbox map, keyed by
 * entry name and filled in createContent, is the state both methods share.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class ConceptSelectionDialog extends FormDialog {

  /**
   * Picks the catalog both in createContent and again in getSelectedNames, so the two walk the
   * same entries.
   */
  boolean perception;
  /**
   * When true, accepting with nothing checked is rejected in onConfirm.
   */
  boolean required;
  Map<String, JCheckBox> checkBoxes;

  public ConceptSelectionDialog(Window owner, boolean perception, boolean required) {
    super(owner);

    this.perception = perception;
    this.required = required;

    setTitle("Seleccionar Conceptos");
    setFormTitle("Seleccionar Conceptos de tipo " + (perception ? "Percepción" : "Deducción"));
    setFormDescription("Marque la casilla de los conceptos que aplican");
  }

  @Override
  protected JComponent createContent() {
    // The map is created here rather than at its declaration, so it exists only once the content
    // has been built; setSelectedCodes calls buildLayout before reading it.
    checkBoxes = new HashMap<>();

    JPanel conceptsPanel = new JPanel(new MigLayout("insets 10, wrap 1", "[600!]"));

    List<? extends NamedDescription> descriptors = perception ? PerceptionTypeCatalog.operationCatalog.getEntries() :
      PayrollConceptCatalog.DEDUCTION_REGISTRY.getEntries();

    ActionListener listener = e -> onCheckToggled(e.getSource());

    for (NamedDescription descriptor : descriptors) {
      JCheckBox box = GuiUtils.createCheckBox(descriptor.getName() + " - " + descriptor.getDescription());
      // The full text is repeated as the tooltip because the column is fixed at 600 and longer
      // labels may be cut off.
      box.setToolTipText(box.getText());
      box.addActionListener(listener);
      checkBoxes.put(descriptor.getName(), box);
      conceptsPanel.add(box);
    }

    JScrollPane scroll = GuiUtils.createNoBorderScroll(conceptsPanel);
    scroll.getHorizontalScrollBar().setUnitIncrement(10);
    scroll.getVerticalScrollBar().setUnitIncrement(10);

    JPanel panel = new JPanel(new MigLayout("insets 10, wrap 1", "[]"));
    panel.add(scroll, "grow");
    panel.add(this.createAcceptCancelPanel(), "align center");

    return panel;
  }

  private void onCheckToggled(Object box) {
    JCheckBox checkBox = (JCheckBox) box;

    checkBox.setForeground(checkBox.isSelected() ? Color.blue : Color.black);
  }

  public boolean setSelectedCodes(String selectedCodes) {
    buildLayout();

    if (selectedCodes != null && selectedCodes.length() > 0) {
      List<String> codes = CollectionUtils.stringCommaToStringList(selectedCodes);
      for (String code : codes) {
        // Each code must be a name in the current catalog, since the map holds no other keys and
        // get returns null for anything else.
        checkBoxes.get(code).setSelected(true);
        // setSelected does not fire an ActionEvent, so the blue colour that onCheckToggled gives
        // on clicks has to be set here by hand.
        checkBoxes.get(code).setForeground(Color.blue);
      }
    }

    return showDialog();
  }

  public String getSelectedNames() {
    StringBuilder out = new StringBuilder();

    List<? extends NamedDescription> concepts = perception ? PerceptionTypeCatalog.operationCatalog.getEntries() : PayrollConceptCatalog.DEDUCTION_REGISTRY.getEntries();

    for (NamedDescription conceptType : concepts) {
      // Iterating the catalog rather than the HashMap keeps the output in catalog order: with
      // entries A, B and C and boxes C and A checked, the result is "A, C"; with none checked it
      // is an empty string.
      if (checkBoxes.get(conceptType.getName()).isSelected()) {
        if (out.length() > 0) {
          out.append(", ");
        }

        out.append(conceptType.getName());
      }
    }

    return out.toString();
  }

  @Override
  protected void onConfirm() {
    String selected = getSelectedNames();

    if (required && selected.length() == 0) {
      throw new RuntimeException("Seleccione al menos 1 concepto");
    }
  }
}
