package f751f0.f071f5;

/** Marks a function that is only inlined at its call sites. */
public @interface f751f0_2 {
}
