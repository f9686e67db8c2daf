/*
 * Runnable that sets the registration task's panel label to the owner's name from the support
 * object. It touches the Swing label directly and does not switch threads itself.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.dto.global.support.PropietarioDtoSupport;

class CompanyNameUpdater implements Runnable {

  CompanyNameUpdater(RegistrationTask headQuartersCompany, PropietarioDtoSupport headQuarters) {
    this.task = headQuartersCompany;
    this.support = headQuarters;
  }

  public void run() {

    task.panel.registerLabel.setText(support.getNombre());
  }

  final PropietarioDtoSupport support;
  final RegistrationTask task;
}
