package f751f0;

import f751f0.f0f751.f50f71;
import org.jetbrains.annotations.NotNull;
import util.strings.codec.StringDecoder;

@Metadata(
        bv = {1, 0, 3},
        d1 = {""},
        d2 = {"Lf751f0/f0f751/f50f71;", "", "ff0157", "(Lf751f0/f0f751/f50f71;)Z", "isInitialized$annotations", "(Lf751f0/f0f751/f50f71;)V", "isInitialized", "kotlin-stdlib"},
        k = 2,
        mv = {1, 4, 0}
)
public final class f0157f {
    @f751f0.f071f5.f751f0_2
    @ff1057(
            version = "1.2"
    )
    public static void isInitialized$annotations(f50f71 property) {
    }

    private static final boolean ff0157(@f751f0.f071f5.ff0157_2 @NotNull f50f71<?> property) {
        throw new f1f057(StringDecoder.decode(""));
    }
}
