package com.google.android.play.corecommon;

public final class R {

  private R() {
    // Non-instantiable class.
  }

  public static final class style {

    private style() {
      // Non-instantiable class.
    }

    public static final int Theme_PlayCore_Transparent = 0x7f110353;
  }
}
