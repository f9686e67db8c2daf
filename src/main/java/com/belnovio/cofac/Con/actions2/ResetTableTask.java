/*
 * Runnable that calls reset on the owner of the given DownloadUmaTask when it is executed.
 */
package com.belnovio.cofac.Con.actions2;

class ResetTableTask implements Runnable{

    final DownloadUmaTask panel;

    ResetTableTask(DownloadUmaTask panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.owner.reset();
    }
}
