package se.fensatix.chat;

/**
 * Beslut om bakgrundseffekten (oskärpa) i ett möte.
 */
public final class RoomEffectCapability {

  public static final String REASON_ON = "requested";
  public static final String REASON_OFF = "not_requested";
  public static final String REASON_PROCESSOR_MISSING = "processor_missing";
  public static final String REASON_SEGMENTER_MISSING = "segmenter_missing";
  public static final String REASON_EGL_MISSING = "egl_missing";

  /** Om effekten är påslagen, om den finns alls och varför. */
  public static final class Decision {
    public final boolean enabled;
    public final boolean available;
    public final String reason;

    Decision(boolean enabled, boolean available, String reason) {
      this.enabled = enabled;
      this.available = available;
      this.reason = reason;
    }
  }

  private RoomEffectCapability() {
  }

  /**
   * Ren beslutsfunktion. Saknas processor, segmenterare eller EGL finns effekten
   * inte; annars avgör begäran om den är påslagen.
   */
  public static Decision evaluate(boolean requested, boolean processorReady, boolean segmenterReady, boolean eglReady) {
    // The checks run in order, so the first missing part is the reason reported.
    if (!processorReady) return new Decision(false, false, REASON_PROCESSOR_MISSING);
    if (!segmenterReady) return new Decision(false, false, REASON_SEGMENTER_MISSING);
    if (!eglReady) return new Decision(false, false, REASON_EGL_MISSING);
    // REASON_OFF only ever comes with available = true. An unavailable decision always carries a
    // missing-part reason.
    if (!requested) return new Decision(false, true, REASON_OFF);
    return new Decision(true, true, REASON_ON);
  }

  /** Finns effekten alls på enheten. */
  public static boolean available(boolean processorReady, boolean segmenterReady, boolean eglReady) {
    // Matches evaluate(...).available for the same three inputs.
    return processorReady && segmenterReady && eglReady;
  }
}
