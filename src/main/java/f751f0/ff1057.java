package f751f0;

/** The language version a declaration first appeared in. */
public @interface ff1057 {
    String version();
}
