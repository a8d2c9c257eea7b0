/*
 * Public logging front end: setLogLevel maps each LogLevel constant to the ConsoleLog level of the
 * same name, and v, d, i and both e overloads pass tag, message and throwable unchanged to the
 * matching ConsoleLog call.
 */
package tv.melsadex.sdk.publisher;

import tv.melsadex.logger.ConsoleLog;

public class MelsadexLog {

  public enum LogLevel {
    verbose(1),
    debug(2),
    info(3),
    warning(4),
    error(5),
    none(6);

    /**
     * Ranks levels from 1 for verbose to 6 for none; setLogLevel switches on the constant itself
     * and never reads this number.
     */
    private int value;

    LogLevel(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Set log level to {@link MelsadexLog.LogLevel}.
   */
  public static void setLogLevel(LogLevel logLevel) {
    // Switching on a null logLevel throws NullPointerException before any level is set.
    switch (logLevel) {

      case verbose:
        ConsoleLog.setLogLevel(ConsoleLog.LogLevel.verbose);
        break;
      case debug:
        ConsoleLog.setLogLevel(ConsoleLog.LogLevel.debug);
        break;
      case info:
        ConsoleLog.setLogLevel(ConsoleLog.LogLevel.info);
        break;
      case warning:
        ConsoleLog.setLogLevel(ConsoleLog.LogLevel.warning);
        break;
      case error:
        ConsoleLog.setLogLevel(ConsoleLog.LogLevel.error);
        break;
      case none:
        ConsoleLog.setLogLevel(ConsoleLog.LogLevel.none);
        break;
    }
  }

  public static void v(String tag, String msg) {
    ConsoleLog.v(tag, msg);
  }

  public static void d(String tag, String msg) {
    ConsoleLog.d(tag, msg);
  }

  public static void i(String tag, String msg) {
    ConsoleLog.i(tag, msg);
  }

  public static void e(String tag, String msg) {
    ConsoleLog.e(tag, msg);
  }

  public static void e(String tag, String msg, Throwable t) {
    ConsoleLog.e(tag, msg, t);
  }
}
