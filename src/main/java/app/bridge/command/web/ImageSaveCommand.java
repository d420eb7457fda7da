package app.bridge.command.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prinenia.hall.activity.MainActivity;
import com.prinenia.hall.bean.CommandBuilder;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.Callable;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.StringFogHelper;
import app.bridge.core.command.CommandHandler;
import app.bridge.core.dispatch.CommandDispatcher;
import app.bridge.core.rx.SimpleObserver;
import app.bridge.core.util.ImageUtils;

/**
 * 保存图片
 */
public class ImageSaveCommand extends CommandHandler {

    //保存本地图片
    public static final String ACTION_SAVE_LOCAL = StringFogHelper.decrypt("");
    //保存远程图片
    public static final String ACTION_SAVE_REMOTE = StringFogHelper.decrypt("");

    private MainActivity activity;

    public ImageSaveCommand(MainActivity activity){
        this.activity = activity;
    }

    private void saveLocalImage(CommandBuilder builder, String path, String localPath){
        Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {

                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if(bitmap == null){
                    throw new IllegalArgumentException(StringFogHelper.decrypt(""));
                }
                ImageUtils.saveImage(activity,bitmap,localPath);
                return StringFogHelper.decrypt("");
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<String>() {
                    @Override
                    public void onNext(String s) {
                        builder.setSuccess(true);
                        CommandDispatcher.getInstance()
                                .sendResult(builder);
                    }
                    @Override
                    public void onComplete() {
                        super.onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        builder.setMessage(e.getMessage());
                        builder.setSuccess(false);
                        CommandDispatcher.getInstance()
                                .sendResult(builder);
                    }
                });
    }

    private void downloadImage(CommandBuilder builder, String url, String localPath){
        OkHttpUtils.get().url(url).build().execute(new FileCallBack(ImageUtils.getSaveDir(activity).getAbsolutePath(), localPath) {
                @Override
                public void onResponse(File response, int id) {
                    ImageUtils.saveImage(activity, BitmapFactory.decodeFile(response.getAbsolutePath()), response.getName());
                    builder.setSuccess(true);
                    CommandDispatcher.getInstance()
                            .sendResult(builder);
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    builder.setSuccess(false);
                    CommandDispatcher.getInstance()
                            .sendResult(builder);
                }
        });

    }

    @Override
    public void handle(JSONObject json) {
        if(activity != null) {
            activity.showLoading();
        }
        CommandBuilder builder = new CommandBuilder();
        builder.setCode(StringFogHelper.decrypt(""));
        try {
            String action = json.getString(StringFogHelper.decrypt(""));
            String path = json.getString(StringFogHelper.decrypt(""));
            String localPath = System.currentTimeMillis() + StringFogHelper.decrypt("");
            if (action.equals(ACTION_SAVE_LOCAL)) {
                saveLocalImage(builder, path, localPath);
            } else if (action.equals(ACTION_SAVE_REMOTE)) {
                downloadImage(builder, path, localPath);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
