package app.bridge.command.web;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.prinenia.hall.activity.MainActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import app.core.StringFogHelper;
import app.bridge.core.command.CommandHandler;
import app.bridge.core.rx.SimpleObserver;
import app.bridge.core.util.ImageUtils;
import app.util.PermissionUtils;

/**
 * 分享
 */
public class ShareCommand extends CommandHandler {

    private static final String ACTION_SHARE_SAVE = StringFogHelper.decrypt("");
    private static final String ACTION_SHARE_EXPORT = StringFogHelper.decrypt("");
    private static final String ACTION_SHARE_SEND = StringFogHelper.decrypt("");

    public static final String ACTION_SHARE_IMAGE = StringFogHelper.decrypt("");
    private static final String TYPE_IMAGE = StringFogHelper.decrypt("");

    private static final String MIME_TYPE = StringFogHelper.decrypt("");
    public static final String ACTION_SHARE_FILE = StringFogHelper.decrypt("");

    private final MainActivity activity;
    private String filePath = "";
    private String mimeType = "";

    public ShareCommand(MainActivity activity) {
        this.activity = activity;
    }

    private void parseAction(String action) {
        String className;
        if (action.equals(ACTION_SHARE_SAVE)) {
            filePath = StringFogHelper.decrypt("");
            className = "";
        } else if (action.equals(ACTION_SHARE_EXPORT)) {
            filePath = StringFogHelper.decrypt("");
            className = "";
        } else {
            filePath = StringFogHelper.decrypt("");
            className = "";
        }
        mimeType = StringFogHelper.decrypt(className);
    }

    private void shareImage(String path) {
        Observable.fromCallable(new Callable<Uri>() {
            @Override
            public Uri call() throws Exception {
                return toUri(path);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<Uri>() {
                    @Override
                    public void onNext(Uri uri) {
                        Intent intent = new Intent(StringFogHelper.decrypt(""));
                        intent.putExtra(StringFogHelper.decrypt(""), uri);
                        intent.setType(StringFogHelper.decrypt(""));
                        intent.setClassName(filePath, mimeType);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(Intent.createChooser(intent, activity.getTitle()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Toast.makeText(activity, StringFogHelper.decrypt(""), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void handleSave(String action, String type, String path){
        shareImage(path);
        if(action.equals(ACTION_SHARE_SAVE)){
        }else if(action.equals(ACTION_SHARE_EXPORT)){
        }
    }

    private Uri toUri(String path) {
        File file = new File(path);
        return ImageUtils.saveImage(activity, BitmapFactory.decodeFile(path), file.getName());
    }

    @Override
    public void handle(JSONObject json) {
        activity.showLoading();
        try {

            String action = json.getString(StringFogHelper.decrypt(""));
            String type = json.getString(StringFogHelper.decrypt(""));
            String operation = json.getString(StringFogHelper.decrypt(""));
            String path = json.getString(StringFogHelper.decrypt(""));

            parseAction(action);
            if (!PermissionUtils.hasPermissions(activity, filePath)) {
                Toast.makeText(activity, StringFogHelper.decrypt(""), Toast.LENGTH_SHORT).show();
                return;
            }

            // 仅图片类型会触发分享
            if (operation.equals(TYPE_IMAGE)) {
                handleSave(action, type, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
