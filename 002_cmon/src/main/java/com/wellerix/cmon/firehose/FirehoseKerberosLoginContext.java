/*
 * Performs a JAAS Kerberos login from a keytab and ticket cache. The constructor only stores the
 * principal, keytab and cache paths and builds the inner Configuration. Nothing touches Kerberos
 * until login(), which installs that Configuration process-wide, creates a LoginContext and logs
 * in. getSubject is meaningful only after login().
 */
package com.wellerix.cmon.firehose;

import com.sun.security.auth.module.Krb5LoginModule;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class FirehoseKerberosLoginContext {

  private LoginContext loginCtx;

  private String kerberosPrincipal;
  private String keytabFile;
  private String ccachePath;

  private Configuration kerberosConf;

  /**
   * Returns its single Krb5LoginModule entry for every application name, so the name passed to
   * LoginContext is not checked.
   */
  private class FirehoseKerberosConfiguration extends Configuration {

    final Map<String, String> KEYTAB_KERBEROS_OPTIONS = new HashMap<String, String>();

    public FirehoseKerberosConfiguration(String fhKerberosPrincipal,
        String fhKeytabFile, String fhCcachePath) {
      KEYTAB_KERBEROS_OPTIONS.put("doNotPrompt", "true");
      KEYTAB_KERBEROS_OPTIONS.put("useKeyTab", "true");
      KEYTAB_KERBEROS_OPTIONS.put("useTicketCache", "true");
      KEYTAB_KERBEROS_OPTIONS.put("renewTGT", "true");
      KEYTAB_KERBEROS_OPTIONS.put("debug", "true");
      KEYTAB_KERBEROS_OPTIONS.put("principal", fhKerberosPrincipal);
      KEYTAB_KERBEROS_OPTIONS.put("keyTab", fhKeytabFile);
      KEYTAB_KERBEROS_OPTIONS.put("ticketCache", fhCcachePath);
    }

    /**
     * Field initializers run before the constructor body, so this entry is created with the
     * options map before the puts above fill it.
     */
    private final AppConfigurationEntry KEYTAB_KERBEROS_LOGIN = new AppConfigurationEntry(
        Krb5LoginModule.class.getName(),
        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
        KEYTAB_KERBEROS_OPTIONS);

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {

      return new AppConfigurationEntry[] { KEYTAB_KERBEROS_LOGIN };

    }
  }

  public FirehoseKerberosLoginContext(String kerberosPrincipal, String keytabFile,
      String ccachePath) {
    super();
    this.kerberosPrincipal = kerberosPrincipal;
    this.keytabFile = keytabFile;
    this.ccachePath = ccachePath;

    this.kerberosConf = new FirehoseKerberosConfiguration(this.kerberosPrincipal,
        this.keytabFile, this.ccachePath);
  }

  public void login() throws LoginException {
    // Configuration.setConfiguration is JVM-wide, so this replaces the JAAS configuration for
    // every other login in the process.
    Configuration.setConfiguration(this.kerberosConf);
    this.loginCtx = new LoginContext("firehose-keytab-conf");
    this.loginCtx.login();
  }

  public Subject getSubject() {
    // Returns null only before login() has run. loginCtx is assigned before its own login() call,
    // so after a failed login the context's subject is returned instead.
    if (this.loginCtx == null) {
      return null;
    }
    return this.loginCtx.getSubject();
  }

}
