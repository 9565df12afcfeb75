package com.daltetro.easygallery;

/**
 * Constants that are shared by several classes.
 */
public class GlobalConstants {
  /**
   * Whether we should use a fake instance of iJetty or not. Set it to true to debug your
   * application as if you didn't have iJetty installed (or any internet connection).
   */
  public static final boolean FAKE_IJETTY = false;
}
