/*
 * Settings screen built from a certificate-management resource and an about resource. After
 * onCreate looks up the package info, onPostCreate picks a memorizing trust manager and builds the
 * preferences. The certificate entry opens a chooser of stored aliases, and each alias leads to a
 * details dialog that can remove it. The connection timeout is checked at startup and after each
 * change while the screen is resumed.
 */
package de.selvavel.mgmt.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import de.duenndns.ssl.MemorizingTrustManager;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import res.StringRes;
import res.XmlRes;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
  /**
   * Stays null when no memorizing trust manager is registered; the chooser then lists nothing.
   */
  private MemorizingTrustManager trustManager = null;
  /**
   * Null when the package lookup fails; the version entry then gets a title but no summary.
   */
  PackageInfo packageInfo = null;

  /**
   * Returning true marks the click as handled; the target address comes from a string resource.
   */
  private boolean openPrivacyPolicy(Preference preference)
  {
    Uri uri = Uri.parse(getResources().getString(StringRes.privacyPolicyUrl));
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(intent);
    return true;
  }

  private void showCertificateChooser()
  {
    // Aliases come from the trust manager's enumeration, in its order; the adapter index of a
    // tapped row maps back to that alias.
    List<String> certificateAliases = trustManager != null? Collections.list(trustManager.getCertificates()) :
      Collections.<String>emptyList();
    final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
      certificateAliases);
    new AlertDialog.Builder(this)
      .setTitle(StringRes.certificateChooserTitle)
      .setNegativeButton(android.R.string.cancel, null)
      .setAdapter(adapter, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int position)
      {
        String alias = adapter.getItem(position);
        showCertificateDetails(alias);
      }
    }).create().show();
  }

  /**
   * Both resources are appended to one screen before any findPreference call, so each key used
   * below must exist in one of them, or the call returns null.
   */
  private void initPreferences()
  {
    // Certificate management
    addPreferencesFromResource(XmlRes.security);
		Preference mngCerts = findPreference ("mngCerts");
    mngCerts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference preference)
      {
        showCertificateChooser();
        return true;
      }
    });
	
    // About dialog
    addPreferencesFromResource(XmlRes.about);
    // The summary puts the version name on one line and the build label on the next.
    if (packageInfo!=null)
    {
      findPreference("version").setTitle(getString(StringRes.versionTitle));
      findPreference("version")
        .setSummary(packageInfo.versionName + "\n" + getString(StringRes.buildLabel));
    }
    else
    {
      findPreference("version").setTitle(getString(StringRes.versionTitle));
    }
    findPreference("licenses").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference preference)
      {
        createLicensesDialog().show();
        return true;
      }
    });
		
    // Value initialization
    final EditTextPreference timeoutPreference = (EditTextPreference)findPreference("connectionTimeout");
    // This check sets the summary for the stored value; later edits reach the same check through
    // onSharedPreferenceChanged.
    validateConnectionTimeout(timeoutPreference); 
    findPreference("privacy_policy").setOnPreferenceClickListener(
      (Preference preference) -> openPrivacyPolicy(preference)
    );
  }


  /**
   * OK and Remove both reopen the chooser, so after a removal the list is rebuilt without the
   * deleted alias.
   */
  private void showCertificateDetails(String alias)
  {
    WebView details = new WebView(this);
    final Certificate certificate = trustManager.getCertificate(alias);
    if (certificate == null)
    {
      // Error message
      Log.w("SettingsActivity", "Certificate not found:" + alias);
    }
    details.loadData(certificate.toString(), "text/plain", "UTF-8");
    new AlertDialog.Builder(this).setTitle(StringRes.certificateDetailsTitle).setView(details).setPositiveButton(
      android.R.string.ok, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int i)
      {
        showCertificateChooser();
        dialogInterface.dismiss();
      }
    }).setNegativeButton(StringRes.removeLabel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int i)
      {
        try
        {
          trustManager.deleteCertificate(alias);
        }
        catch (KeyStoreException e)
        {
          // A failed removal is only logged; the chooser still reopens with the alias in place.
          Log.w("SettingsActivity", e);
        }
        showCertificateChooser();
        dialogInterface.dismiss();
      }
    }).create().show();
  }

  /**
   * Also sets the summary to the value with an "s" suffix, so "45" becomes "45s".
   */
  private void validateConnectionTimeout(Preference preference)
  {
    if (preference instanceof EditTextPreference)
    {
      EditTextPreference timeoutPreference = (EditTextPreference)preference;
      String value = timeoutPreference.getText();
      // The accepted range is 3 to 999 seconds inclusive. For example, "2", "1000", "" or "-5" are
      // reset to 30. isDigitsOnly and the length check run before parseInt, so parseInt never sees
      // signs, letters or more than nine digits, which may not fit an int and are out of range.
      if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value) || value.length() > 9 ||
          Integer.parseInt(value) < 3 || Integer.parseInt(value) > 999)
      {
        Toast.makeText(this, getString(StringRes.invalidTimeoutMessage, value),
          Toast.LENGTH_LONG).show();
        // setText persists the value, which fires onSharedPreferenceChanged again while the
        // listener is registered; "30" passes the check, so the second round only sets the
        // summary.
        timeoutPreference.setText("30");
        preference.setSummary(timeoutPreference.getText() + "s");
      }
      else
        preference.setSummary(timeoutPreference.getText() + "s");
    }
  }
  
	/**
	 * Loads the licenses page bundled in the app's assets; the caller shows the returned dialog.
	 */
	public final AlertDialog createLicensesDialog()
	{
		WebView licenses = new WebView(this);
		licenses.loadUrl("file:///android_asset/licenses.html");
		return new AlertDialog.Builder(this)
			.setTitle(StringRes.licensesTitle)
			.setView(licenses)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).create();
	}

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    try
    {
      // Flags 0 requests only basic package info, which includes the version name; a lookup
      // failure is ignored and leaves the field null.
      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    }
    catch (PackageManager.NameNotFoundException e)
    {}
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Paired with the registration in onResume, so timeout changes are checked only while the
    // screen is in the foreground.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // The first instance of the memorizing type is used; any other trust managers in the list are
    // skipped.
    for (X509TrustManager manager : MemorizingTrustManager.getInstanceList(getApplicationContext()))
      if (manager instanceof MemorizingTrustManager)
      { 
        trustManager = (MemorizingTrustManager)manager;
        break;
      }
    // Runs after onCreate, so packageInfo is already set when the version entry is built.
    initPreferences();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // connection timeout changed
    if (key.equals("connectionTimeout"))
    {
      Preference preference = findPreference(key);
      validateConnectionTimeout(preference);
    }
  }
}
