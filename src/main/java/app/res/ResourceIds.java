/*
 * Integer resource ids for three themes, held in mutable static fields.
 */
package app.res;

public abstract class ResourceIds {
    public static int themeA = 2131296421;
    public static int themeB = 2131296534;
    public static int themeC = 2131296590;
}
