/*
 * Kotlin standard-library file facade (Metadata kind 2) for the lateinit isInitialized check on a
 * property reference. The empty annotations method exists only to carry its markers, and the
 * private isInitialized always throws NotImplementedError, whatever property it is given.
 */
package kotlin;

import kotlin.reflect.KProperty0;
import org.jetbrains.annotations.NotNull;
import util.strings.codec.StringDecoder;

@Metadata(
        bv = {1, 0, 3},
        d1 = {""},
        d2 = {"Lkotlin/reflect/KProperty0;", "", "isInitialized", "(Lkotlin/reflect/KProperty0;)Z", "isInitialized$annotations", "(Lkotlin/reflect/KProperty0;)V", "isInitialized", "kotlin-stdlib"},
        k = 2,
        mv = {1, 4, 0}
)
public final class LateinitKt {
    @kotlin.internal.InlineOnly
    @SinceKotlin(
            version = "1.2"
    )
    public static void isInitialized$annotations(KProperty0 property) {
    }

    private static final boolean isInitialized(@kotlin.internal.AccessibleLateinitPropertyLiteral @NotNull KProperty0<?> property) {
        throw new NotImplementedError(StringDecoder.decode(""));
    }
}
