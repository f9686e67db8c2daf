/*
 * Mouse listener that hands every click on the component it is registered with to the owner's
 * openBrowser method.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickHandler extends MouseAdapter {
    
    final GoogleOAuthDialog owner;
    
    ClickHandler(GoogleOAuthDialog owner) {
        this.owner = owner;
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
        owner.openBrowser();
    }
}
