/*
 * Builds the settings panel for generating payment receipts on top of StampingConfigPanel's shared
 * stamping controls. createContent stacks a section separator, a read-only check box, a stamper
 * combo and a folios area into one form, then shows the folios card. refreshState copies the
 * stored enabled flag into the check box and then calls refreshStampControls. That method loads
 * the stored stamper choice and enables the combo and folio table only while generation is
 * enabled. A user change in the combo is passed on through onStamperChanged.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.awt.event.ItemEvent;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ReceiptPaymentConfigPanel extends StampingConfigPanel {
    @Override
    public String getHint() {
        return "";
    }

    @Override
    public String getSuffix() {
        return "";
    }

    @Override
    protected String getTaxSectionTitle() {
        return "Configuraciones para la Generación de Recepción de Pagos";
    }

    @Override
    protected String getCheckBoxLabel() {
        return "Genero Recepción de Pagos";
    }

    @Override
    protected String getCategory() {
        return null;
    }

    @Override
    protected String getStamperKey() {
        // Key under which refreshStampControls looks up the stored stamper index in the stamping
        // preferences.
        return "__0228__";
    }

    @Override
    protected String getDocumentType() {
        return "Pago";
    }

    @Override
    protected void refreshState() {
        // Runs before refreshStampControls so the check box and the combo reflect the same stored
        // setting.
        stampCheckBox.setSelected(getGenerationSettings().isEnabled());
        refreshStampControls();
    }

    @Override
    protected JComponent createContent() {
        this.cardPanel = new JPanel(new CardLayout());
        JPanel foliosCard = buildSelectorPanel(null);

        stampCheckBox = GuiUtils.createCheckBox(getCheckBoxLabel());
        stamperCombo = GuiUtils.createComboBox();
        // The items are added in order 0, 1, 2, so a stored stamper index equals its combo
        // position; refreshStampControls passes that index straight to setSelectedIndex, which
        // rejects values outside -1 to 2.
        stamperCombo.addItem(new NamedObject(0, "Preguntar por el timbrador"));
        stamperCombo.addItem(new NamedObject(1, "Utilizar servicio del SAT"));
        stamperCombo.addItem(new NamedObject(2, "Utilizar timbres del PAC"));
        // The check box only reflects the stored setting and cannot be edited here
        stampCheckBox.setEnabled(false);

        JPanel stamperPanel = new JPanel(new MigLayout("insets 0", "[]5[]"));
        stamperPanel.add(GuiUtils.createSimpleLabel("Timbrador"));
        stamperPanel.add(stamperCombo, "w 180!");

        JPanel result = new JPanel();
        // Content rows are 1, 3, 5, 7 and 9, with 3dlu gaps between them, so rowIndex advances by
        // 2. The last row grows, giving the card panel any extra height.
        FormLayout layout = new FormLayout("p:grow", "p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p:grow");
        PanelBuilder builder = new PanelBuilder(layout, result);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();
        int rowIndex = 1;
        builder.addSeparator(this.getTaxSectionTitle(), cc.xy(1, rowIndex, "f, f"));
        rowIndex += 2;
        builder.add(stampCheckBox, cc.xy(1, rowIndex, "l, c"));
        rowIndex += 2;
        builder.add(stamperPanel, cc.xy(1, rowIndex, "l, c"));
        rowIndex += 2;
        builder.add(foliosCard, cc.xy(1, rowIndex, "l, c"));
        rowIndex += 2;
        builder.add(cardPanel, cc.xy(1, rowIndex, "f, f"));

        stamperCombo.addItemListener(
            e -> {
                // A selection change fires both DESELECTED and SELECTED events; filtering runs
                // onStamperChanged once per change. Clearing the combo with setSelectedItem(null)
                // fires only DESELECTED, so it never triggers the handler.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    onStamperChanged();
                }
            });

        showSelectedCard();
        return result;
    }

    @Override
    protected void refreshStampControls() {
        boolean enabled = getGenerationSettings().isEnabled();
        if (enabled) {
            int stamper = getStampingPreferences().getStamperIndex(getStamperKey());
            stamperCombo.setSelectedIndex(stamper);
        } else {
            // With generation disabled the combo is left empty instead of showing the stored
            // stamper.
            stamperCombo.setSelectedItem(null);
        }
        stamperCombo.setEnabled(enabled);
        setFolioTableEnabled(enabled);
        setComponentState("genera_cfdi", !enabled, enabled);
    }

    @Override
    protected JPanel buildToggleRow(JPanel toggleRow) {
        // Registers the folios panel under the card name that showSelectedCard later displays.
        addCardToggle(createFoliosPanel(), getFoliosPanel(), "folios_panel");
        // When no row is passed in, a new horizontal row is created.
        if (toggleRow == null) {
            toggleRow = new JPanel();
            toggleRow.setLayout(new BoxLayout(toggleRow, BoxLayout.X_AXIS));
        }
        toggleRow.add(getFoliosToggle());
        return toggleRow;
    }

    @Override
    protected void showSelectedCard() {
        ((CardLayout) getCardPanel().getLayout()).show(getCardPanel(), "folios_panel");
    }

    @Override
    protected void selectDefaultToggle() {
        // The folios toggle is the only toggle this panel adds to its row, so it is the default.
        setDefaultToggle(foliosToggle);
    }
}
