/*
 * Forwards every mouse click to the owning ProductForm, passing whether ctrl was held, so the form
 * chooses between picking and clearing the image.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Click on the image link of the ProductForm: picks an image, or with ctrl held clears it.
 */
class ClickSelectListener extends MouseAdapter {

    final ProductForm owner;

    ClickSelectListener(ProductForm owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        owner.setImage(e.isControlDown());
    }
}
