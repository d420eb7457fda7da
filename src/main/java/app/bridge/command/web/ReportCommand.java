package app.bridge.command.web;

import android.app.Activity;

import com.prinenia.hall.bean.CommandBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.StringFogHelper;
import app.bridge.core.command.CommandHandler;
import app.bridge.core.dispatch.CommandDispatcher;

/**
 * 统计
 */
public class ReportCommand extends CommandHandler {
    public static final String ACTION_REPORT_SHARE = StringFogHelper.decrypt("");
    public static final String ACTION_REPORT_OPEN = StringFogHelper.decrypt("");
    public static final String ACTION_REPORT_CLOSE = StringFogHelper.decrypt("");
    private final Activity activity;

    public ReportCommand(Activity activity){
        this.activity = activity;
    }
    @Override
    public void handle(JSONObject json) {
        try {
            String eventName = json.getString(StringFogHelper.decrypt(""));
            CommandBuilder builder = new CommandBuilder()
                    .setCode(StringFogHelper.decrypt(""));
            builder.set(StringFogHelper.decrypt(""), eventName);
            CommandDispatcher.getInstance().dispatch(builder);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
