/*
 * Forwards every focus loss of the component it is attached to AccountSelector.onTextEntered.
 */
package com.belnovio.cofac.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostAdapter extends FocusAdapter {

    final AccountSelector selector;
            
    FocusLostAdapter(AccountSelector selector){
	this.selector=selector;
    }

    @Override
    public void focusLost(FocusEvent evt) {
	selector.onTextEntered();
    }
}
