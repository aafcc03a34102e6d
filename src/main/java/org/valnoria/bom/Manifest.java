package org.valnoria.bom;

public final class Manifest {
  public static final class permission {
    /**
     * Permission name prefixed with the package name org.valnoria.bom.
     */
    public static final String C2D_MESSAGE = "org.valnoria.bom.permission.C2D_MESSAGE";
  }
}
