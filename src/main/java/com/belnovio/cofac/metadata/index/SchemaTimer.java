/*
 * Adds up wall-clock time per label and prints a report of each label's seconds and share, the
 * unlabelled remainder, total time and processed schemas. Calls must alternate start then stop,
 * with one open segment at a time. tick counts processed schemas and reports on the 1st, 101st,
 * 201st call and so on.
 */
package com.belnovio.cofac.metadata.index;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

class SchemaTimer {

  private final Map<String, Long> durations = new HashMap<>();

  final long startTime = System.currentTimeMillis();

  private final PrintStream out;

  int schemaCount = 1;

  private int processedCount;

  /**
   * -1 means no segment is open; start throws if one is open, stop throws if none is.
   */
  private long segmentStart = -1L;

  SchemaTimer(PrintStream out) {
    this.out = out;
  }

  void start(String label) {
    if (segmentStart != -1L) {
      throw new RuntimeException();
    }

    segmentStart = System.currentTimeMillis();
  }

  void stop(String label) {
    if (segmentStart == -1L) {
      throw new RuntimeException();
    }

    long currSegmentDuration = System.currentTimeMillis() - segmentStart;

    // Segments under the same label add up, so 200 ms then 300 ms stores 500.
    Long duration = durations.get(label);
    if (duration != null) {
      currSegmentDuration += duration;
    }

    durations.put(label, Long.valueOf(currSegmentDuration));
    segmentStart = -1L;
  }

  void tick() {
    processedCount++;
    if (processedCount % 100 == 1) {
      report();
    }
  }

  void report() {
    // Integer division of milliseconds, so 1500 ms of 4000 ms prints 1 s and 37 %.
    long totalDuration = (System.currentTimeMillis() - startTime);
    long others = totalDuration;
    for (Map.Entry<String, Long> durationEntry : durations.entrySet()) {
      long segmentDuration = durationEntry.getValue().longValue();
      others -= segmentDuration;
      out.print(durationEntry.getKey() + ":  \t");
      out.println(segmentDuration / 1000 + " s \t" + (segmentDuration * 100 / totalDuration) + " %");
    }

    out.println("others: \t" + others / 1000 + " s \t" + others * 100 / totalDuration + " %");
    out.println("total time: \t" + totalDuration / 1000 + " s");
    out.println("processed: \t" + processedCount + " out of " + schemaCount + " schemas \t" + (100 * processedCount / schemaCount) + "%");
    out.println();
  }

  void printLine(String text) {
    out.println(text);
  }
}
