package app.util;

import logging.Logger;

/**
 * Given a bandwidth specification of X KB/s, this class sleeps as needed so
 * that a transfer does not exceed X KB/s.
 */
public class BandwidthThrottler {

  /**
   * 
   * @param requiredBandwidthInKBPS
   *          required rate in KB/s
   * @param transferredSoFar
   *          total number of bytes already transferred.
   * @param startTime
   *          Start time in milliseconds, as returned by
   *          System.currentTimeMillis(), taken when the transfer began.
   */

  public static void throttle(int requiredBandwidthInKBPS,
      long transferredSoFar, long startTime) {

    // Never throws: any failure is logged and the transfer goes on unthrottled.
    try {

      long timeElapsedInMilliSeconds = System.currentTimeMillis() - startTime;
      // Avoids dividing by zero in the rate calculation below.
      if (timeElapsedInMilliSeconds == 0) {
        return;
      }

      // Convert required bandwidth in Bytes per Millisecond
      int requiredBandwidthInBPMS = (requiredBandwidthInKBPS * 1024) / 1000;

      // How long should be the transfer have taken at the desired rate?
      double expectedTimeInMS = (double) transferredSoFar / requiredBandwidthInBPMS;

      // What was the actual kilobytes per second rate?
      // Actually, multiply the end result by 1000 to obtain actual rate.

      double transferredInKBS = transferredSoFar / 1024.0;
      // In double, so that a transfer that has run for more than a second still counts.
      double actualKBPS = (1000.0 / timeElapsedInMilliSeconds) * transferredInKBS;

      if (Logger.isDebugEnabled("BandwidthThrottler")) {
        String message = "RequiredBandwidthInKBPS = "
            + requiredBandwidthInKBPS + ", " + "transferredSoFar = "
            + transferredSoFar + ", " + "startTime: " + startTime + ", "
            + "actualKBPS = " + (actualKBPS * 1000) + ", " + "timeElapsed = "
            + timeElapsedInMilliSeconds;

        Logger.log(Logger.DEBUG, "BandwidthThrottler", message);
      }
      if (actualKBPS > requiredBandwidthInKBPS) {
        // Sleep until elapsed time reaches the expected time: 102,000 bytes at 102 B/ms expects
        // 1000 ms; after 400 ms that means 600 ms.
        long sleepTime = (long) (expectedTimeInMS - timeElapsedInMilliSeconds);
        Logger.log(Logger.DEBUG, "BandwidthThrottler",
            "Will sleep for: " + sleepTime
                + ", actualKBPS = " + (actualKBPS * 1000)
                + ", required: " + requiredBandwidthInKBPS);

        try {
          // Zero or negative means the transfer is already slow enough.
          if (sleepTime > 0) {
            Thread.sleep(sleepTime);
          }
        } catch (InterruptedException ie) {
          // Kept set, so that the caller can stop the transfer
          Thread.currentThread().interrupt();
        }
      }
    } catch (Throwable t) {
      Logger.log(
          Logger.ERROR,
          "com.velronia.commons.util.BandwidthThrottler",
          "Unable to throttle transfer speed due to "
              + t.getClass().getName() + ". Error: " + t.getMessage());
    }
  }

}
