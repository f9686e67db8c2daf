/*
 * Wraps a CalculoTask in a Runnable so that whoever runs it later starts the task by calling
 * execute().
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dialogs2.CalculoTask;

class ActionTaskRunner
  implements Runnable
{
  final CalculoTask task;
  
  ActionTaskRunner(StampSettlementsTask owner, CalculoTask task)
  {
    this.task = task;
  }
  
  @Override
  public void run()
  {
    task.execute();
  }
}
