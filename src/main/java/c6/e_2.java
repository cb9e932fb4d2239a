package c6;

final class e_2 {
    public static final e_2 INSTANCE = new e_2();

    private e_2() {
    }

    /**
     * Returns a new instance on every call. d_2.CURRENT holds the shared one.
     */
    public static final d_2 a() {
        return new d_2(1, 7, 21);
    }
}
