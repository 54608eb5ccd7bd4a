package styles;

/**
 * Keys to elements in a TypedArray of style attributes
 */
public final class StyleAttrs {

    /**
     * An entry's position here is the index of its value in the TypedArray read with this array,
     * so the order must not change.
     */
    public static final int[] attrIds = {
            16843840,
            2130968654,
            2130968668,
            2130968669,
            2130968670,
            2130968671,
            2130968672,
            2130968674,
            2130968675,
            2130968676,
            2130969126,
            2130969664,
            2130969667
    };
}
