package io.trtc.tuikit.atomicxcore;

public final class R {
  private R() {
  }

  public static final class attr {
    private attr() {
    }

    public static int viewType = 0x7F040507;
  }

  public static final class id {
    private id() {
    }

    public static int playView = 0x7F0A01D5;

    public static int pushView = 0x7F0A01DF;
  }

  public static final class styleable {
    private styleable() {
    }

    public static int[] LiveCoreView = new int[] {2130969863};

    public static int LiveCoreView_viewType = 0;
  }
}
