/*
 * Shows one full-width bold button per warehouse. Clicking a button stores that warehouse and
 * confirms the dialog. getSelectedWarehouse then returns it, or null when the dialog closed
 * without a click.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class WarehouseSelectorDialog extends FormDialog {

    private List<AlmacenProductoDto> warehouses;
    private AlmacenProductoDto selected;

    public WarehouseSelectorDialog(Window parent, List<AlmacenProductoDto> warehouses) {
        super(null);
        this.warehouses = warehouses;
        setTitle("Selector de Almacén");
        setFormTitle("Selector de Almacén");
        setFormDescription("Indique el almacén");
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 1, gapy 15", "[400!]"));
        ActionListener listener = e -> onSelect(e.getSource());
        // Buttons follow the order of the given list, each 40 pixels tall.
        for (AlmacenProductoDto warehouse : warehouses) {
            ProductButton pt = new ProductButton(this, warehouse);
            pt.setFont(new Font(null, Font.BOLD, pt.getFont().getSize()));
            pt.addActionListener(listener);
            panel.add(pt, "h 40!, growx");
        }
        return panel;
    }

    private void onSelect(Object o) {
        // Reads the warehouse back from the clicked button's product field, then confirms.
        selected = ((ProductButton) o).product;
        confirm();
    }

    public AlmacenProductoDto getSelectedWarehouse() {
        return selected;
    }

}
