package app.scope;

import android.support.annotation.RestrictTo;

/**
 * app library only scope.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface LibraryScope {
    // flag only
}
