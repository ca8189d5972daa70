/*
 * Turns a permission request into an Observable that emits once and completes. It emits at once
 * when nothing is missing, and otherwise from a headless fragment that receives the system's
 * answer.
 */
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions), which no registry serves: request asks
 * Android for the permissions not granted yet, emits whether all are granted, and completes.
 */
public class RxPermissions {

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.unsafeCreate(subscriber -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                // Checks every permission on any Android version, unlike RxPermissions, which
                // emits true without asking before Android 6.0.
                if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                subscriber.onNext(true);
                subscriber.onCompleted();
                return;
            }
            ResultFragment fragment = new ResultFragment();
            fragment.mSubscriber = subscriber;
            mActivity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
            fragment.requestPermissions(missing.toArray(new String[0]), 1);
        });
    }

    /** Receives the answer to the request; the system's dialog is shown meanwhile. */
    public static class ResultFragment extends Fragment {
        private Subscriber<? super Boolean> mSubscriber;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = true;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            getFragmentManager().beginTransaction().remove(this).commit();
            if (mSubscriber != null) {
                mSubscriber.onNext(granted);
                mSubscriber.onCompleted();
            }
        }
    }
}
