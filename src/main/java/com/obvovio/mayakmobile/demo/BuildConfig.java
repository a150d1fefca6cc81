package com.obvovio.mayakmobile.demo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
