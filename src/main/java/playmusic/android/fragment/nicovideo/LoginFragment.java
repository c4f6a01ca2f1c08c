/*
 * Provides a login form for a video service account, prefilled from stored credentials. It checks
 * that neither field is empty and hands the login to VideoCacheIntentService. A local broadcast
 * with action "playmusic.action.NICOVIDEO_LOGIN_COMPLETE" reports the outcome; the receiver is
 * registered in onCreate and removed in onDestroy. While a login is pending, the button is
 * disabled and a progress bar shows. The broadcast's "result" extra picks a success or failure
 * toast and restores the controls.
 */
package playmusic.android.fragment.nicovideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import info.fountainpig.stplay.mv.R;

import playmusic.android.fragment.base.TrackedFragment;
import playmusic.android.helper.SettingsPrefs;
import playmusic.android.service.VideoCacheIntentService;

public class LoginFragment extends TrackedFragment {

    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private ProgressBar progressBar;
    private TextView signUpText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver only hears results sent under exactly this action string.
        IntentFilter filter = new IntentFilter("playmusic.action.NICOVIDEO_LOGIN_COMPLETE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver, filter);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nicovideo_settings, container, false);
        // Credentials may be null; the fields then get null text, which a TextView shows as empty.
        SettingsPrefs.NicovideoCredentials credentials = SettingsPrefs.getNicovideoCredentials(getActivity());

        emailField = (EditText) rootView.findViewById(R.id.edittext_login_email_address);
        emailField.setText(credentials != null ? credentials.email : null);

        passwordField = (EditText) rootView.findViewById(R.id.edittext_password);
        passwordField.setText(credentials != null ? credentials.password : null);

        loginButton = (Button) rootView.findViewById(R.id.button_login_test);
        loginButton.setOnClickListener(loginClickListener);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_login_test);
        progressBar.setVisibility(View.INVISIBLE);

        signUpText = (TextView) rootView.findViewById(R.id.text_nicovideo_sign_up);
        // The sign-up string is parsed as HTML, and LinkMovementMethod makes its links respond to
        // taps.
        signUpText.setText(Html.fromHtml(getString(R.string.nicovideo_sign_up)));
        signUpText.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    private OnClickListener loginClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();

            // Email is checked first, so at most one field error is shown per tap.
            // TextUtils.isEmpty only rejects zero length, so a value of only spaces passes.
            if (TextUtils.isEmpty(email)) {
                emailField.setError(getString(R.string.enter_email_address));
            } else if (TextUtils.isEmpty(password)) {
                passwordField.setError(getString(R.string.enter_password));
            } else {
                login(email, password);
            }
        }
    };

    /**
     * Disabling the button blocks repeat submissions until loginReceiver re-enables it. Until then
     * the result comes only through the broadcast.
     */
    protected void login(String email, String password) {
        loginButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        Intent intent = VideoCacheIntentService.createLoginIntent(getActivity(), email, password);
        getActivity().startService(intent);
    }
    
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            int messageId;
            String result = intent.getStringExtra("result");
            // Any value other than exactly "success", including a missing extra, is reported as a
            // failure.
            if ("success".equals(result)) {
                messageId = R.string.nicovideo_login_succeeded;
            } else {
                messageId = R.string.nicovideo_login_failed;
            }
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
            loginButton.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

}
