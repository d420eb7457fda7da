package f751f0.f071f5;

/** Marks a parameter whose value is only used by the inlined body. */
public @interface ff0157_2 {
}
