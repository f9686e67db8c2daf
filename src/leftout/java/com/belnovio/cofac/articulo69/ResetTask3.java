/*
 * Runnable that, when run, calls reset on the owner's resetter.
 */
package com.belnovio.cofac.articulo69;

class ResetTask3 implements Runnable { final TaskHost owner;
    ResetTask3(TaskHost owner){this.owner=owner;}
    public void run() {
        owner.resetter.reset();
    }
}
