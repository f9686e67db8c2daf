/*
 * Mouse listener for FiscalDataPanel that removes the logo on a single click, calling
 * owner.removeLogo inside owner.runSafely.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LogoMouseListener extends MouseAdapter {

    //~ Instance fields --------------------------------------------------------

    final FiscalDataPanel owner;

    //~ Constructors -----------------------------------------------------------

    LogoMouseListener(FiscalDataPanel owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void mouseClicked(MouseEvent e) {
        // A double click also arrives with a count of 2, and that event is ignored here. Its first
        // click has already reported a count of 1 and triggered the removal.
        if (e.getClickCount() == 1) {
            owner.runSafely(() -> {
                owner.removeLogo();
            });
        }
    }
}
