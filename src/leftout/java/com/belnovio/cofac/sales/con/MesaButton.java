/*
 * Button that draws one mesa on a FloorsTables floor plan and lets the user select it and drag it.
 * applyMesa copies the MesaVentaDto's name, bounds and JSON style onto the button. A left click
 * selects it through deselect; a press records the grab point, drags move the button only while it
 * is the selected mesa, and the release reports the new position to the panel's onMesaMoved.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.json.JSONObject;

final class MesaButton extends JButton implements MouseListener, MouseMotionListener {

    /**
     * Field initializers run after the JButton constructor but before this constructor's body, so
     * these hold the look-and-feel defaults before applyMesa replaces them.
     */
    Border defaultBorder = getBorder();
    Color defaultBackground = getBackground();
    Color defaultForeground = getForeground();
    
    MesaVentaDto dto;
    Border currentBorder;
    Point dragStart;
    JLabel container;
    /**
     * Non-null only after a drag has moved the button since the last selection; mouseReleased uses
     * it to decide whether to report a move.
     */
    Point dragLocation;

    final FloorsTables panel;

    MesaButton(FloorsTables panel, MesaVentaDto dto, JLabel container) {
        super();
        this.panel = panel;
        applyMesa(dto);
        setFocusPainted(false);
        addMouseListener(this);
        addMouseMotionListener(this);
        this.container = container;
    }

    public void applyMesa(MesaVentaDto dto) {
        this.dto = dto;
        setText(dto.getNombre());
        // Absolute bounds, so the button sits directly on the container's coordinates; a null
        // layout is needed for them to hold.
        setBounds(dto.getPosicionx(), dto.getPosiciony(), dto.getAncho(), dto.getAlto());
        JSONObject json = new JSONObject(dto.getPropiedades());
        Color background, foreground;
        Font font;
        Border border;
        // The key lookups use org.json getInt and getBoolean, which throw JSONException if a key
        // is missing or of the wrong type.
        font = new Font(null, Font.PLAIN, json.getInt("txs"));
        if (json.getBoolean("usar")) {
            background = new Color(json.getInt("bgc"));
            foreground = new Color(json.getInt("fgc"));
            int thickness = json.getInt("bors");
            border = currentBorder = BorderFactory.createLineBorder(
                    new Color(json.getInt("borc")),
                    thickness,
                    json.getBoolean("borr"));
        } else {
            background = defaultBackground;
            foreground = defaultForeground;
            border = currentBorder = defaultBorder;
        }
        setBackground(background);
        setForeground(foreground);
        setFont(font);
        // The selected mesa keeps the selection border wrapped around its new style, so
        // re-applying data does not drop the selection highlight.
        if(panel.selectedMesa == this){
            setBorder(BorderFactory.createCompoundBorder(FloorsTables.selectedBorder, border));
        } else {
            setBorder(border);
        }
    }
    
    @Override
    public void mouseDragged(MouseEvent e) {
        if (dragStart == null) {
            return;
        }
        if(panel.selectedMesa != this){
            return;
        }
        // The grab offset is subtracted so the button keeps its place under the cursor: at x 100,
        // pressed at 10 and dragged to 25, x becomes 100 + 25 - 10 = 115.
        int x = getX() + e.getX() - dragStart.x;
        int y = getY() + e.getY() - dragStart.y;
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // Clamps the button inside the container: with a width of 400 and a button 80 wide, an x
        // of 350 becomes 320.
        if (x + getWidth() > container.getWidth()) {
            x = container.getWidth() - getWidth();
        }
        if (y + getHeight() > container.getHeight()) {
            y = container.getHeight() - getHeight();
        }
        dragLocation = new Point(x, y);
        setLocation(dragLocation);
        FloorsTables.notifyMesaDragged(panel, this);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            return;
        }
        // Clicking the already-selected mesa does nothing; any other left click selects this one.
        if (panel.selectedMesa != this) {
            deselect();
        }
    }

    // Marks this mesa as the selected one, restoring the previous selection's border
    final void deselect() {
        if(panel.selectedMesa != null){
            // The old selection's border is restored before this button's border is changed and
            // the panel is notified.
            panel.selectedMesa.setBorder(panel.selectedMesa.currentBorder);
        }
        setBorder(BorderFactory.createCompoundBorder(FloorsTables.selectedBorder, currentBorder));
        FloorsTables.notifyMesaSelectionChanged(panel, this);
        // Cleared so a release right after selecting does not report a move.
        dragLocation = null;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        dragStart = e.getPoint();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // dragStart is cleared first so later drag events without a new press are ignored.
        dragStart = null;
        if (dragLocation != null) {
            panel.onMesaMoved(this);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

}
