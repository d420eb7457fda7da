package app.bridge.command.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import app.core.StringFogHelper;
import app.bridge.core.command.CommandHandler;

/**
 * 打开网页
 */
public class OpenUrlCommand extends CommandHandler {
    private Context context;

    public OpenUrlCommand(Context context){
        this.context = context;
    }
    @Override
    public void handle(JSONObject json) {
        try{
            String url = json.getString(StringFogHelper.decrypt(""));
            url = StringFogHelper.decrypt("") + url;
            Intent intent = new Intent(StringFogHelper.decrypt(""), Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }catch(Exception e){
            Toast.makeText(context, StringFogHelper.decrypt(""), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
