/*
 * Groups the app's permission names as string constants in a nested class.
 */
package com.lanvavan.app;

public final class Manifest {
  public static final class permission {
    /**
     * Both values carry the package-name prefix.
     */
    public static final String PushHandlerActivity = "com.lanvavan.app.permission.PushHandlerActivity";

      public static final String C2D_MESSAGE ="com.lanvavan.app.permission.C2D_MESSAGE";
  }
}
