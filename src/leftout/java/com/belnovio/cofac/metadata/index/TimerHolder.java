/*
 * Gives each thread its own timer, a PrintTarget over System.out, made on first get.
 */
package com.belnovio.cofac.metadata.index;

final class TimerHolder extends ThreadLocal {

  @Override
  protected Object initialValue() {
    return createTimer();
  }

  protected SchemaTimer createTimer() {
    return new PrintTarget(this, System.out);
  }
}
