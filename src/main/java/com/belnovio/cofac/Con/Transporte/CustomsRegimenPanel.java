/*
 * Edits the list of customs regimes attached to a transport complement. loadRegimenes fills the
 * list from stored codes, the add and remove actions change it through showRegimenSelector and
 * removeSelectedRegimen, and saveRegimenes writes the codes back. The flag supplier is read on
 * each call, so validation and the selector follow the current transport settings rather than
 * those at construction. validateRegimenes throws when the left flag is set and the list is empty.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.catalog.CustomsRegime;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte31.CartaPorte31Extra;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;

public class CustomsRegimenPanel extends JPanel {
    Window parentWindow;
    /**
     * Left flag makes at least one regime mandatory; right flag picks import regimes over export
     * regimes in the selector.
     */
    Supplier<Pair<Boolean, Boolean>> transportFlagsSupplier;
    JList<NamedDescription> regimenList;
    FilterableTableDialog<NamedDescription> regimenItems;

    public CustomsRegimenPanel(Window parentWindow, CatalogCache catalogCache, Supplier<Pair<Boolean, Boolean>> transportFlagsSupplier) {
        this.parentWindow = parentWindow;
        this.transportFlagsSupplier = transportFlagsSupplier;

        regimenList = GuiUtils.createToolTipedList();
        regimenList.setCellRenderer(new NamedDescriptionRenderer(this));

        JPanel rp = new JPanel(new MigLayout("insets 0", "[]4[]4[]4[]4[]4[]4[]"));
        rp.add(GuiUtils.createButton(new AddRegimenAction(this)));
        rp.add(GuiUtils.createButton(new RemoveRegimenAction(this)));

        // The two buttons sit on the first row and the scrollable list spans below them, starting
        // at 200 pixels high and growing.
        setLayout(new MigLayout("insets 5", "[]5[]5[500!]", "[]5[200,grow]"));
        add(GuiUtils.createButton(new AddRegimenAction(this)));
        add(GuiUtils.createButton(new RemoveRegimenAction(this)), "wrap");
        add(new JScrollPane(regimenList), "span, grow");
    }

    public void loadRegimenes(CartaPorte31Extra extra) {
        if (extra.getRegimenesAduaneros() != null && extra.getRegimenesAduaneros().size() != 0) {
            // Each stored code is looked up in the regime registry. Loading appends to what is
            // already shown, so clearRegimenes must run first to avoid repeated rows.
            for (Object regimen : extra.getRegimenesAduaneros()) {
                ((DefaultListModel)regimenList.getModel()).addElement(CustomsRegime.registryA.find((String)regimen));
            }
        }
    }

    public void validateRegimenes() {
        Pair<Boolean, Boolean> tflags = (Pair)this.transportFlagsSupplier.get();
        // Throwing lets the caller stop a save; an empty list passes whenever the left flag is
        // false.
        if (tflags.getLeft() && this.regimenList.getModel().getSize() == 0) {
            throw new RuntimeException("Se requiere al menos 1 régimen aduanero en un transporte internacional");
        }
    }

    public void saveRegimenes(CartaPorte31Extra extra) {
        if (this.regimenList.getModel().getSize() == 0) {
            // An empty list is saved as null, not as an empty collection.
            extra.setRegimenesAduaneros((List)null);
        } else {
            extra.setRegimenesAduaneros(new ArrayList());

            for(int i = 0; i < this.regimenList.getModel().getSize(); ++i) {
                // Only each entry's name (its code) is kept; loading rebuilds the full entry from
                // the registry.
                extra.getRegimenesAduaneros().add(this.regimenList.getModel().getElementAt(i).getName());
            }
        }

    }

    public void clearRegimenes() {
        if (this.regimenList.getModel().getSize() > 0) {
            ((DefaultListModel)this.regimenList.getModel()).clear();
        }

    }

    final void showRegimenSelector() {
        Pair<Boolean, Boolean> tflags = (Pair)this.transportFlagsSupplier.get();
        // The choice between import and export regimes is made anew each time the selector opens.
        List<NamedDescription> regimenes = tflags.getRight() ? CustomsRegime.importRegimes() : CustomsRegime.exportRegimes();
        ListSelectorDialog<NamedDescription> l = new ListSelectorDialog<>(this.parentWindow, regimenes, (e) -> {
            return e.getName() + "/" + e.getDescription();
        });
        l.setTitle("Selector de Régimen Aduanero");
        l.setFormTitle("Selector de Régimen Aduanero");
        l.setFormDescription("Seleccione un solo registro");
        // A cancelled dialog adds nothing; picking a regime already listed appends it a second
        // time.
        if (l.showDialog()) {
            NamedDescription regimen = l.getSelected();
            ((DefaultListModel)this.regimenList.getModel()).addElement(regimen);
        }

    }

    final void removeSelectedRegimen() {
        SwingHelper.removeSelectedItems(this.regimenList);
    }
}
