/*
 * Receives an activation result code from an RxJava stream. On success it opens MainActivity; on
 * failure it shows a toast ending with the code. In both cases it then finishes the
 * WelcomeActivity it holds. Only onNext acts; the other three callbacks do nothing.
 */
package app.listener;

import android.content.Intent;

import com.example.jy_ewm.MainActivity;
import com.example.jy_ewm.R;
import com.example.jy_ewm.WelcomeActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import common.ui.camera.tools.AppUtils;

/**
 * 观察者
 */
public class ActivationObserver implements Observer<Integer>{
    public final WelcomeActivity activity;

    public ActivationObserver(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(){

    }

    @Override
    public void onSubscribe(Disposable d){

    }

    @Override
    public void onNext(Integer integer){
        // 0: 激活成功, 90114: 已激活
        if (integer == 0 || integer == 90114){
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
        }
        else {
            AppUtils.showToast(activity, (activity.getString(R.string.active_failed) + integer));
        }
        // Reached on both branches, so the welcome screen closes after any result code.
        activity.finish();
    }

    @Override
    public void onError(Throwable e){

    }
}
