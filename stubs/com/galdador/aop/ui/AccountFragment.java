/*
 * Stand-in for the SDK's account page: shows the signed-in address and a Sign out button. Signing
 * out tells the callback, ends the session of the sign-in stand-in and ends in the broadcast
 * com.galdador.aop.action.LOGOUT_FINISH naming this package (CloudStore.signOut).
 */
package com.galdador.aop.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CloudStore;

public class AccountFragment extends Fragment {

    private OnLogoutClickCallback mCallback;

    public interface OnLogoutClickCallback {
        void onLogoutClickListener();
    }

    /** titleId: the calling app's title id. */
    public static AccountFragment getFragment(String titleId, OnLogoutClickCallback callback) {
        AccountFragment fragment = new AccountFragment();
        fragment.mCallback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView account = new TextView(context);
        String userName = new CcdiClient(context).getUserName();
        account.setText(userName == null ? "Not signed in" : userName);
        page.addView(account);
        Button signOut = new Button(context);
        signOut.setText("Sign out");
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                if (mCallback != null) {
                    mCallback.onLogoutClickListener();
                }
                final Context appContext = context.getApplicationContext();
                new Thread() {
                    @Override
                    public void run() {
                        CloudStore.signOut(appContext, CloudStore.LOGOUT_REASON_USER);
                    }
                }.start();
            }
        });
        page.addView(signOut);
        return page;
    }
}
