/*
 * One screen for logging in, dialing, answering and hanging up. Every action is forwarded to the
 * SIPProvider owned by the running DialerService. The screen starts that service on create. While
 * started, it publishes itself in the static visible field so the service can push fresh status
 * through refresh. Button handlers and refresh do nothing while DialerService.instance is still
 * null, for example before the service has come up.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.blue_star_1591581498199_40888.R;

public class ITelMobileDialerGUI extends Activity {
    // True until the app has once loaded its profile; DialerService loads and saves it.
    public static boolean firstRun = true;
    // The open screen, which DialerService fills.
    public static volatile ITelMobileDialerGUI visible;

    private EditText userName, password, number;
    private TextView status, balance, callStatus;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        userName = findViewById(R.id.user_name);
        password = findViewById(R.id.password);
        number = findViewById(R.id.number);
        status = findViewById(R.id.status);
        balance = findViewById(R.id.balance);
        callStatus = findViewById(R.id.call_status);
        findViewById(R.id.login).setOnClickListener(v -> {
            // Login first saves the typed user and password together with the phone number the
            // service already holds. It then starts the SIP login on a worker thread.
            String user = userName.getText().toString(), pass = password.getText().toString();
            DialerService service = DialerService.instance;
            if (service != null) {
                service.saveCredentials(user, service.getPhoneNumber(), pass);
                run(p -> p.startLogin(user, pass));
            }
        });
        findViewById(R.id.call).setOnClickListener(v -> {
            String callee = number.getText().toString();
            // The typed number is wrapped in ByteArray as the INVITE target without any check, so
            // an empty field is passed as it is.
            run(p -> p.sendInvite(new ByteArray(callee)));
        });
        findViewById(R.id.answer).setOnClickListener(v -> run(SIPProvider::acceptCall));
        findViewById(R.id.hang_up).setOnClickListener(v -> run(SIPProvider::hangUp));
        // The service is started on every create. The handlers and refresh depend on its static
        // instance being set.
        startService(new Intent(this, DialerService.class));
    }

    private interface Action { void on(SIPProvider provider); }

    // Provider calls send packets, so they run off the UI thread.
    private void run(Action action) {
        // The provider is looked up on the new thread when the action runs. Each click gets its
        // own thread, so two quick clicks can run at the same time.
        DialerService service = DialerService.instance;
        if (service != null) {
            new Thread(() -> action.on(service.getProvider())).start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // visible is set before refresh, so updates the service posts from now on reach this
        // screen.
        visible = this;
        refresh();
    }

    @Override
    protected void onStop() {
        // Clears only if this is still the registered screen, so a newer instance that started
        // before this one stopped keeps its registration.
        if (visible == this) {
            visible = null;
        }
        super.onStop();
    }

    /**
     * Called from onStart and by the service. It sets view text, so it has to run on the UI
     * thread.
     */
    public void refresh() {
        DialerService service = DialerService.instance;
        if (service == null) {
            return;
        }
        status.setText(service.getStatus());
        balance.setText(service.getBalanceText());
        // trim drops the separating space when either part is empty; for example number "123" with
        // empty caller text shows "123".
        callStatus.setText((service.getCallNumber() + " " + service.getCallerText()).trim());
        // The title keeps its previous value while no operator name is known.
        if (!service.getOperatorName().isEmpty()) {
            setTitle(service.getOperatorName());
        }
    }
}
