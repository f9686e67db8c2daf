/*
 * Holds a mutable index and flag, bound to one fixed RetencionJsonColumns owner.
 */
package com.belnovio.cofac.migration4;

class ProcessFlag {
    int index;
    boolean flag;
    final RetencionJsonColumns owner;

    ProcessFlag(RetencionJsonColumns owner){
        this.owner=owner;
    }
}
