/*
 * Holds the app's custom permission name as a string constant.
 */
package com.obvovio.mayakmobile.demo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.obvovio.mayakmobile.demo.permission.C2D_MESSAGE";
  }
}
