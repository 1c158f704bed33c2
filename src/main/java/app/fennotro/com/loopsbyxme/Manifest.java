/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package app.fennotro.com.loopsbyxme;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="app.fennotro.com.loopsbyxme.permission.C2D_MESSAGE";
  }
}
