/*
 * Runnable that pushes one settlement calculation into the table model of its owner's panel by
 * calling updatePojo with the dto given at construction.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;

    class FiniquitoUpdateTask implements Runnable {

        final CalculoFiniquitoDto dto;
        final StampSettlementsTask owner;

        FiniquitoUpdateTask(StampSettlementsTask owner, CalculoFiniquitoDto dto) {
            this.owner = owner;
            this.dto = dto;
        }

        @Override
        public void run() {
            this.owner.panel.getTable().getPojoModel().updatePojo(dto);
        }
    }
