package f751f0.f0f751;

/** A property without receiver, read through get(). */
public interface f50f71<V> {
    V get();
}
