/*
 * Holds fixed int tables: index constants that name positions, and int arrays whose entries each
 * run in ascending order. Nothing is computed at runtime; every value comes from its initializer.
 * The class does not itself tie any index constant to a particular array, so equal values, such as
 * attrIndexA and attrIndexG both being 2, do not clash.
 */
package app.resources2;

public final class StyleableAttrs {
    /**
     * These are static final ints with constant initializers, so Java copies their values into the
     * code that uses them when that code is built. A changed value therefore reaches callers only
     * after they are rebuilt too.
     */
    public static final int attrIndexA = 2;
    public static final int attrIndexA0 = 3;
    public static final int attrIndexB = 3;
    public static final int attrIndexC = 4;
    public static final int attrIndexD0 = 1;
    public static final int attrIndexE = 0;
    public static final int attrIndexE0 = 2;
    public static final int attrIndexF = 1;
    public static final int attrIndexF0 = 3;
    public static final int attrIndexG = 2;
    public static final int attrIndexG0 = 4;
    public static final int attrIndexH = 3;
    public static final int attrIndexH0 = 5;
    public static final int attrIndexI0 = 6;
    /**
     * attrIndexJ through attrIndexZ climb by one from 0 to 16, which is seventeen values, the same
     * count as the entries of styleableB0.
     */
    public static final int attrIndexJ = 0;
    public static final int attrIndexK = 1;
    /**
     * attrIndexK0 through attrIndexT0 form another run, 0 to 9, which is ten values, matching the
     * length of styleableJ0 and styleableU0.
     */
    public static final int attrIndexK0 = 0;
    public static final int attrIndexL = 2;
    public static final int attrIndexL0 = 1;
    public static final int attrIndexM = 3;
    public static final int attrIndexM0 = 2;
    public static final int attrIndexN = 4;
    public static final int attrIndexN0 = 3;
    public static final int attrIndexO = 5;
    public static final int attrIndexO0 = 4;
    public static final int attrIndexP = 6;
    public static final int attrIndexP0 = 5;
    public static final int attrIndexQ = 7;
    public static final int attrIndexQ0 = 6;
    public static final int attrIndexR = 8;
    public static final int attrIndexR0 = 7;
    public static final int attrIndexS = 9;
    public static final int attrIndexS0 = 8;
    public static final int attrIndexT = 10;
    public static final int attrIndexT0 = 9;
    public static final int attrIndexU = 11;
    public static final int attrIndexV = 12;
    /**
     * attrIndexV0 to attrIndexZ0 (0 to 4) continue through attrIndexLowerA1 to attrIndexLowerE1 (5
     * to 9), so this run also covers ten positions.
     */
    public static final int attrIndexV0 = 0;
    public static final int attrIndexW = 13;
    public static final int attrIndexW0 = 1;
    public static final int attrIndexX = 14;
    public static final int attrIndexX0 = 2;
    public static final int attrIndexY = 15;
    public static final int attrIndexY0 = 3;
    public static final int attrIndexZ = 16;
    public static final int attrIndexZ0 = 4;
    /**
     * attrIndexLowerA0 to attrIndexLowerS0 carry the 0 to 16 run of attrIndexJ to attrIndexZ on
     * from 17 to 35. Together they give 36 positions, as many as styleableI holds, and 35 is its
     * last valid index.
     */
    public static final int attrIndexLowerA0 = 17;
    public static final int attrIndexLowerA1 = 5;
    public static final int attrIndexLowerB0 = 18;
    public static final int attrIndexLowerB1 = 6;
    /**
     * attrIndexLowerC to attrIndexLowerH run 0 to 5, which is six values, the length of
     * styleableLowerB.
     */
    public static final int attrIndexLowerC = 0;
    public static final int attrIndexLowerC0 = 19;
    public static final int attrIndexLowerC1 = 7;
    public static final int attrIndexLowerD = 1;
    public static final int attrIndexLowerD0 = 20;
    public static final int attrIndexLowerD1 = 8;
    public static final int attrIndexLowerE = 2;
    public static final int attrIndexLowerE0 = 21;
    public static final int attrIndexLowerE1 = 9;
    public static final int attrIndexLowerF = 3;
    public static final int attrIndexLowerF0 = 22;
    public static final int attrIndexLowerG = 4;
    public static final int attrIndexLowerG0 = 23;
    public static final int attrIndexLowerH = 5;
    public static final int attrIndexLowerH0 = 24;
    public static final int attrIndexLowerI0 = 25;
    /**
     * attrIndexLowerJ to attrIndexLowerU run 0 to 11, which is twelve values, the length of
     * styleableLowerI.
     */
    public static final int attrIndexLowerJ = 0;
    public static final int attrIndexLowerJ0 = 26;
    public static final int attrIndexLowerK = 1;
    public static final int attrIndexLowerK0 = 27;
    public static final int attrIndexLowerL = 2;
    public static final int attrIndexLowerL0 = 28;
    public static final int attrIndexLowerM = 3;
    public static final int attrIndexLowerM0 = 29;
    public static final int attrIndexLowerN = 4;
    public static final int attrIndexLowerN0 = 30;
    public static final int attrIndexLowerO = 5;
    public static final int attrIndexLowerO0 = 31;
    public static final int attrIndexLowerP = 6;
    public static final int attrIndexLowerP0 = 32;
    public static final int attrIndexLowerQ = 7;
    public static final int attrIndexLowerQ0 = 33;
    public static final int attrIndexLowerR = 8;
    public static final int attrIndexLowerR0 = 34;
    public static final int attrIndexLowerS = 9;
    public static final int attrIndexLowerS0 = 35;
    public static final int attrIndexLowerT = 10;
    public static final int attrIndexLowerU = 11;
    /**
     * attrIndexLowerW, attrIndexLowerW0 and attrIndexLowerX0 give 0, 1 and 2, three positions like
     * the entries of styleableLowerV0.
     */
    public static final int attrIndexLowerW = 0;
    public static final int attrIndexLowerW0 = 1;
    public static final int attrIndexLowerX0 = 2;
    /**
     * attrIndexLowerY, attrIndexLowerZ and attrIndexLowerZ0 repeat the 0, 1, 2 run.
     */
    public static final int attrIndexLowerY = 0;
    public static final int attrIndexLowerZ = 1;
    public static final int attrIndexLowerZ0 = 2;
    /**
     * The arrays start here. Reading one at an index not below its length, for example index 2 of
     * this two-entry array, throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] styleableLowerA = new int[]{16843534, 2130969483};
    /**
     * These six values reappear, in the same order, at positions 0 to 2 and 5 to 7 of styleableJ0
     * and styleableU0.
     */
    public static final int[] styleableLowerB = new int[]{
            16843247,
            16843248,
            16843249,
            2130968928,
            2130969571,
            2130969572
    };
    public static final int[] styleableLowerI = new int[]{
            16843250,
            16843251,
            16843252,
            16843253,
            16843254,
            16843255,
            2130968921,
            2130968922,
            2130968923,
            2130968927,
            2130969372,
            2130969424
    };
    /**
     * Its only entry equals the last entry of styleableLowerX.
     */
    public static final int[] styleableLowerV = new int[]{2130969750};
    public static final int[] styleableLowerX = new int[]{16842930, 16843256, 2130968984, 2130968985, 2130969750};
    /**
     * Holds the same four values as the first four entries of styleableLowerX, which adds one more
     * at position 4.
     */
    public static final int[] styleableD = new int[]{16842930, 16843256, 2130968984, 2130968985};
    /**
     * Thirty-six entries, at positions 0 to 35.
     */
    public static final int[] styleableI = new int[]{
            16842754,
            16842765,
            16842766,
            16842994,
            16843233,
            16843238,
            16843240,
            16843241,
            16843242,
            16843243,
            16843244,
            16843245,
            16843246,
            16843491,
            16844124,
            16844129,
            2130968622,
            2130968624,
            2130968915,
            2130968918,
            2130968972,
            2130968974,
            2130969072,
            2130969099,
            2130969104,
            2130969131,
            2130969161,
            2130969171,
            2130969385,
            2130969412,
            2130969482,
            2130969499,
            2130969515,
            2130969570,
            2130969699,
            2130969770
    };
    public static final int[] styleableLowerT0 = new int[]{16842994, 16843049, 16843050, 2130968623};
    /**
     * Holds the same four values, in the same order, as styleableLowerT0.
     */
    public static final int[] styleableLowerU0 = new int[]{
            16842994,
            16843049,
            16843050,
            2130968623
    };
    public static final int[] styleableLowerV0 = new int[]{
            16843239,
            2130969126,
            2130969386
    };
    public static final int[] styleableLowerY0 = new int[]{
            16843039,
            16843040,
            2130969314,
            2130969318
    };
    /**
     * Seventeen entries, at positions 0 to 16.
     */
    public static final int[] styleableB0 = new int[]{
            2130968741,
            2130968924,
            2130968960,
            2130968965,
            2130969425,
            2130969426,
            2130969427,
            2130969428,
            2130969429,
            2130969430,
            2130969431,
            2130969432,
            2130969433,
            2130969434,
            2130969480,
            2130969576,
            2130969577
    };
    /**
     * Seven entries, at positions 0 to 6.
     */
    public static final int[] styleableC0 = new int[]{
            16842994,
            16843062,
            2130968617,
            2130969323,
            2130969479,
            2130969506,
            2130969747
    };
    public static final int[] styleableJ0 = new int[]{
            16843247,
            16843248,
            16843249,
            16843627,
            16843628,
            2130968928,
            2130969571,
            2130969572,
            2130969580,
            2130969581
    };
    /**
     * Holds the same ten values, in the same order, as styleableJ0. The two arrays are separate
     * objects, so changing an entry in one leaves the other as it is.
     */
    public static final int[] styleableU0 = new int[]{
            16843247,
            16843248,
            16843249,
            16843627,
            16843628,
            2130968928,
            2130969571,
            2130969572,
            2130969580,
            2130969581
    };
}
