/*
 * Asks for the password of the mail account's incoming server and saves it. The intent carries the
 * account's row id and a data source id; an account that cannot be loaded closes the screen. The
 * form is built in code, with a password field and an OK button. A non-empty entry is written to
 * the receive host auth, DataSourceManager is told the password worked, and the screen finishes
 * with RESULT_OK.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.email.R;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.calvovik.android.utils.DataSourceManager;

/**
 * The incoming server settings of a mail account: asks for the password of an account that was
 * provisioned without one, stores it, and marks the data source configured.
 */
public class RIQAccountServerSettingsActivity extends Activity {
    private static final String EXTRA_ACCOUNT_ID = "account_id";
    private static final String EXTRA_DATA_SOURCE_ID = "data_source_id";

    private Account mAccount;
    private EditText mPasswordView;

    public static Intent getIntentForIncoming(Context context, Account account,
            String dataSourceId) {
        Intent intent = new Intent(context, RIQAccountServerSettingsActivity.class);
        // The account must already be stored, since only its row id is passed and onCreate reloads
        // it from the database.
        intent.putExtra(EXTRA_ACCOUNT_ID, account.mId);
        intent.putExtra(EXTRA_DATA_SOURCE_ID, dataSourceId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id reads as -1; if no account loads, the screen closes before any view is set
        // up.
        mAccount = Account.restoreAccountWithId(this, getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1));
        if (mAccount == null) {
            finish();
            return;
        }
        setTitle(R.string.account_setup_incoming_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPasswordView = new EditText(this);
        mPasswordView.setHint(R.string.account_setup_incoming_password_label);
        mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePassword(mPasswordView.getText().toString());
            }
        });
        layout.addView(mPasswordView);
        layout.addView(done);
        setContentView(layout);
    }

    /** Stores a non-empty password on the incoming server and closes. */
    void savePassword(String password) {
        // An empty entry is ignored and the screen stays open for another try.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        // The whole receive host auth, including the new password, is written back to its row.
        HostAuth hostAuth = mAccount.getOrCreateHostAuthRecv(this);
        hostAuth.mPassword = password;
        hostAuth.update(this, hostAuth.toContentValues());
        // The data source id comes straight from the launching intent, and is null if it was never
        // set.
        DataSourceManager.getInstance().onPasswordSuccess(getApplicationContext(),
                getIntent().getStringExtra(EXTRA_DATA_SOURCE_ID), mAccount.getEmailAddress());
        // RESULT_OK is set only on this path, after the save.
        setResult(RESULT_OK);
        finish();
    }
}
