/*
 * Attribute id arrays for styled views, plus index fields naming positions within groupAttrs and
 * shortAttrs.
 */
package app.res;

public abstract class StyleableAttrs {
    // Indices into groupAttrs
    public static int groupAttrsNameIndex;
    /**
     * groupAttrsNameIndex has no initializer, so it defaults to 0, the first slot; this index
     * selects the second.
     */
    public static int groupAttrsIdIndex = 1;
    public static int groupAttrsTagIndex = 2;
    // Indices into shortAttrs
    public static int shortAttrsNameIndex;
    /**
     * shortAttrsNameIndex also defaults to 0. Because shortAttrs leaves out groupAttrs' middle
     * entry, the tag sits at 1 here rather than 2.
     */
    public static int shortAttrsTagIndex = 1;

    public static int[] viewAttrs = {16843173, 16843551, 16844359, 2130968617, 2130968734};
    public static int[] layoutAttrs = {2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714};
    public static int[] textAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968706, 2130968715, 2130968716,
            2130968717, 2130968861};
    public static int[] groupAttrs = {16842755, 16842960, 16842961};
    public static int[] shortAttrs = {16842755, 16842961};
    public static int[] frameAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};
    public static int[] itemAttrs = {16843173, 16844052};
}
