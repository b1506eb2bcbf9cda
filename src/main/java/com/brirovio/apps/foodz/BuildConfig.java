package com.brirovio.apps.foodz;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
