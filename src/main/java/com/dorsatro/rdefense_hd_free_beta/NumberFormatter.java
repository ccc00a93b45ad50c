package com.dorsatro.rdefense_hd_free_beta;

import java.text.DecimalFormat;
import java.text.FieldPosition;

// This class is specific for formatting numbers for the graphics routines.
// Since the graphics routines are called extremely frequently, it makes
// more sense to create as few objects as possible.  The general solution
// for formatting external to this class would be to create an object
// instance every time you wanted to do it, and then pass the instance to
// a graphics routine where it would be used once and then garbage
// collected, resulting in graphics slowness. The solution used here is
// to create a single static object that will be used by all clients
// of graphics routines.

public final class NumberFormatter {

  private static final DecimalFormat decimal_format = new DecimalFormat();
  /**
   * DecimalFormat.format needs a FieldPosition argument; one shared instance means no object is
   * created per call.
   */
  private static final FieldPosition field_position = new FieldPosition(0);
  /**
   * Capacity only sizes the first allocation; StringBuffer grows if a formatted number is longer.
   */
  private static StringBuffer static_buffer = new StringBuffer(13);

  // Formats through a shared static buffer. Not thread-safe.
  public static String format(int number) {
    // format() appends, so the shared buffer is emptied first or old digits would prefix the
    // result.
    static_buffer.setLength(0);
    format(number, static_buffer);
    // toString copies the text, so later calls don't alter a String already returned.
    return static_buffer.toString();
  }

  // Appends the formatted number to the buffer.
  // Note that bits remaining from past uses of the buffer could
  // still be present:  ie. the length may be larger than you think.
  // You probably need to reset the buffer's length before using this
  // method.
  public static void format(int number, StringBuffer buffer) {
    decimal_format.format(number, buffer, field_position);
  }
}
