/*
 * Exposes the C2D_MESSAGE permission name as a string constant.
 */
package com.renravio.rockon;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.renravio.rockon.permission.C2D_MESSAGE";
  }
}
