/*
 * Login screen that first installs a process-wide TLS setup around a certificate-memorizing trust
 * manager. If the session manager already holds a session id, it goes straight to the overview.
 * Otherwise it fills the form from the session manager's stored values. The login button reads the
 * form, builds a login task with a callback, shows a cancellable progress dialog and runs the
 * task. The callback dismisses the dialog and either opens the overview or shows the error.
 */
package de.selvavel.mgmt.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import de.duenndns.ssl.MemorizingTrustManager;

import java.net.HttpURLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.SessionManager;
import common.AcknowledgeCallback;
import res.LayoutRes;
import res.MenuRes;
import res.StringRes;
import res.ViewIds;
import util.DialogUtils;

public class LoginActivity extends Activity
{
  private static final String TAG = "LoginActivity";
  private CheckBox useSslCheckBox;
  private EditText serverEdit;
  private Button loginButton;
  private EditText portEdit;
  private EditText serverIdEdit;
  private EditText userEdit;
  private EditText passwordEdit;
  private CheckBox savePasswordCheckBox;
  private SessionManager sessionManager;
  /**
   * Package-visible; created in onCreate and used as the only trust manager of the default TLS
   * context.
   */
  MemorizingTrustManager trustManager;
  private ProgressDialog progressDialog;

  /**
   * With FLAG_ACTIVITY_CLEAR_TOP, if an overview is already running in the task, the activities
   * above it are closed; finishing here takes the login screen out of back navigation.
   */
  private void openOverview()
  {
    Intent intent = new Intent(getApplicationContext(), OverviewActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    LoginActivity.this.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Initialize connection trust manager
    try
    {
      // The defaults set below are static, so every HttpsURLConnection opened later in the process
      // uses this context's socket factory and the wrapped hostname verifier.
      MemorizingTrustManager.setKeyStoreFile("private", "sslkeys.bks");
      SSLContext context = SSLContext.getInstance("TLS");
      trustManager = new MemorizingTrustManager(this);
      context.init(null, new X509TrustManager[] { trustManager }, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(
        trustManager.wrapHostnameVerifier(
          HttpsURLConnection.getDefaultHostnameVerifier()
        )
      );

      // Also static: HttpURLConnection instances stop following redirects by default.
      HttpURLConnection.setFollowRedirects(false);
    }
    catch (Exception e)
    {
      // A failure is only logged, and the screen goes on with whatever defaults were already in
      // place.
      Log.e(TAG, "TrustManager initialization failed", e);
    }

    // One dialog serves every login attempt; its message and cancel listener are set again on each
    // click.
    progressDialog = new ProgressDialog(this);
    sessionManager = SessionManager.getInstance(getApplicationContext());

    // Check for existing session
    if (sessionManager.getSessionId() != null)
    {
      // With a session id present, no content view is set; the activity starts the overview and
      // finishes.
      openOverview();
    }
    else
    {
      // No session - show login dialog
      setContentView(LayoutRes.login);

      // Initialize control references
      serverEdit = (EditText) findViewById(ViewIds.usernameEdit);
      portEdit = (EditText) findViewById(ViewIds.portEdit);
      serverIdEdit = (EditText) findViewById(ViewIds.serverEdit);
      userEdit = (EditText) findViewById(ViewIds.passwordEdit);
      passwordEdit = (EditText) findViewById(ViewIds.certificateEdit);
      useSslCheckBox = (CheckBox) findViewById(ViewIds.useSslCheckBox);
      savePasswordCheckBox = (CheckBox) findViewById(ViewIds.clientCertCheckBox);
      loginButton = (Button) findViewById(ViewIds.loginButton);

      // Initialize control value
      serverEdit.setText(sessionManager.getServer());
      portEdit.setText(String.valueOf(sessionManager.getPort()));
      serverIdEdit.setText(sessionManager.getServerId());
      userEdit.setText(sessionManager.getUser());
      useSslCheckBox.setChecked(sessionManager.isHttps());
      String password = sessionManager.getPassword();
      // The checkbox mirrors whether a password is stored; a null password leaves the field empty.
      savePasswordCheckBox.setChecked(password!=null);
      passwordEdit.setText(password);

      loginButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Do login call
          boolean useSsl = useSslCheckBox.isChecked();
          String server = serverEdit.getText().toString();
          String serverId = serverIdEdit.getText().toString();
          Integer port;
          try
          {
            // Any value parseInt accepts, including zero or a negative number, goes on to the task
            // unchanged.
            port = Integer.parseInt(portEdit.getText().toString());
          }
          catch (NumberFormatException ex)
          {
            // An empty or too large port stops here, before any task starts.
            DialogUtils.showErrorDialog(LoginActivity.this, getString(StringRes.errorTitle),
                getString(StringRes.invalidPortMessage, portEdit.getText().toString()));
            return;
          }
          String user = userEdit.getText().toString();
          String password = passwordEdit.getText().toString();
          boolean savePassword = savePasswordCheckBox.isChecked();

          // LoginTask is an inner class of the session manager, so it is created through that
          // instance; the callback receives either the response text or an error text.
          final SessionManager.LoginTask task = sessionManager.new LoginTask(useSsl, server, port, serverId, user, password,
              savePassword, new AcknowledgeCallback<String, String>()
          {
            @Override
            public void onSuccess(String data)
            {
              handleLoginResponse(data);
            }

            @Override
            public void onError(String error)
            {
              handleLoginError(error);
            }

            public void handleLoginResponse(String response)
            {
              // The dialog is dismissed before parsing, so a null or unparsable response leaves no
              // dialog and no message beyond the log.
              progressDialog.dismiss();
              if (response != null)
              {
                try
                {
                  // Each array element is checked in turn: [{"responseCode":"OK"}] opens the
                  // overview, while [{"responseCode":"DENIED"}] shows DENIED in an error dialog;
                  // several elements each trigger their own action.
                  JSONArray jsonResponses = new JSONArray(response);
                  for (int i = 0; i < jsonResponses.length(); i++)
                  {
                    JSONObject jsonResponse = jsonResponses.getJSONObject(i);
                    if (jsonResponse != null)
                    {
                      // getString throws JSONException when the key is missing, which ends the
                      // loop through the catch below.
                      String result = jsonResponse.getString("responseCode");
                      if ("OK".equals(result))
                        openOverview();
                      else
                      {
                        // Show error
                        DialogUtils.showErrorDialog(LoginActivity.this, getString(StringRes.errorTitle), result);
                        Log.w(TAG, "Login failed: " + result);
                      }
                    }
                  }
                }
                catch (JSONException ex)
                {
                  Log.e(TAG, "Unexpected response: " + response, ex);
                }
              }
            }

            public void handleLoginError(String error)
            {
              progressDialog.dismiss();
              // A null error only closes the progress dialog.
              if (error != null)
              {
                // Show error
                DialogUtils.showErrorDialog(LoginActivity.this, getString(StringRes.errorTitle), error);
              }
            }
          });

          progressDialog.setMessage(getString(StringRes.loginProgress));
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              // Backing out of the progress dialog cancels the running task.
              task.cancel(true);
            }
          });
          // The dialog is shown before the task starts, so a callback that arrives quickly
          // dismisses a visible dialog.
          progressDialog.show();
          task.execute();
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    // Returning true makes the inflated menu appear.
    inflater.inflate(MenuRes.login, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the settings item is handled here; other items go to the default handling.
    if (item.getItemId() == ViewIds.menuSettings)
    {
      startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }
}
