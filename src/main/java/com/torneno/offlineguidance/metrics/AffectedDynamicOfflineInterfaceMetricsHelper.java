/*
 * Converts milliseconds to seconds for metric recording.
 */
package com.torneno.offlineguidance.metrics;

public final class AffectedDynamicOfflineInterfaceMetricsHelper {

  private AffectedDynamicOfflineInterfaceMetricsHelper() {}

  static double millisToSeconds(long millis) {
    // The double divisor keeps fractions: 1500 gives 1.5, not 1.
    return millis / 1000.0;
  }
}
