/*
 * A timer whose start, stop, tick, report and printLine hooks all do nothing, so using it in place
 * of a SchemaTimer suppresses that timing and the lines it prints.
 */
package com.belnovio.cofac.metadata.index;

import java.io.PrintStream;

class QuietSchemaTimer extends SchemaTimer {

  final TimerHolder holder;

  QuietSchemaTimer(TimerHolder holder, PrintStream out) {
    super(out);
    this.holder = holder;
  }

  @Override
  void start(String name) {
    // nihil
  }

  @Override
  void stop(String name) {
    // nihil
  }

  @Override
  void tick() {
    // nihil
  }

  @Override
  void report() {
    // nihil
  }

  @Override
  void printLine(String line) {
    // nihil
  }
}
