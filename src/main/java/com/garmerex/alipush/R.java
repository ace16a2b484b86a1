package com.garmerex.alipush;

public final class R {
  private R() {
  }

  public static final class layout {
    private layout() {
    }

    public static int third_push_popup_activity = 2131558584;

  }

  public static final class style {
    private style() {
    }

    public static int HiddenTitleBarTheme = 2132017456;

  }
}
