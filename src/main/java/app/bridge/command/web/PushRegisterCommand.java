/*
 * Starts MainActivity from a context that may not be an activity.
 */
package app.bridge.command.web;

import android.content.Context;
import android.content.Intent;

import com.prinenia.hall.activity.MainActivity;

/**
 * Push: brings the hall to the front when a notification is opened.
 */
public class PushRegisterCommand {

    public static void launchMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required when starting from a non-activity context, and SINGLE_TOP reuses a
        // MainActivity already on top instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
