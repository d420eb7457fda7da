package app.bridge.command.web;

import android.content.Context;

import com.prinenia.hall.bean.CommandBuilder;

import org.json.JSONObject;

import app.core.AppBootstrap;
import app.core.StringFogHelper;
import app.bridge.core.command.CommandHandler;
import app.bridge.core.dispatch.CommandDispatcher;

/**
 * js调用
 */
public class FlagCommand extends CommandHandler {
    private final Context context;

    public FlagCommand(Context context){
        this.context = context;
    }
    @Override
    public void handle(JSONObject json) {
        try{
            JSONObject device = AppBootstrap.deviceInfo;
            device.put(StringFogHelper.decrypt(""), true);
            CommandDispatcher.getInstance().postMessage(StringFogHelper.decrypt(""), device.toString());
        }catch(Exception e){
            e.printStackTrace();
            CommandDispatcher.getInstance().sendResult(new CommandBuilder().setCode(StringFogHelper.decrypt("")).setSuccess(false));
        }
    }
}
