package com.wellerix.nav.server;

import com.wellerix.nav.audit.AuditEventRegistry;
import com.wellerix.nav.audit.model.AuditEventModel;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers of the audit server's start.
 */
public class NavServerUtil {
  private static final Logger LOG = LoggerFactory.getLogger(NavServerUtil.class);

  /** The audit event models of the generic service types (a JSON list of models). */
  static final String AUDIT_MODELS_RESOURCE = "com/wellerix/nav/audit/audit-models.json";

  private NavServerUtil() {
  }

  /** Registers the audit event models of the generic service types. */
  public static void loadAuditModels() {
    // A class loader path, so it has no leading slash.
    InputStream in = NavServerUtil.class.getClassLoader().getResourceAsStream(
        AUDIT_MODELS_RESOURCE);
    // Fails the start rather than running without the generic models.
    if (in == null) {
      throw new IllegalStateException(AUDIT_MODELS_RESOURCE + " is not on the classpath");
    }
    try {
      // The whole list is parsed before any model is registered, so a parse error registers none.
      List<AuditEventModel> models = new ObjectMapper().readValue(in,
          new TypeReference<List<AuditEventModel>>() { });
      for (AuditEventModel model : models) {
        // Registered in file order.
        AuditEventRegistry.getInstance().register(model);
        LOG.info("Audit event model of {}: table {}", model.getServiceType(),
            model.getTableName());
      }
    } catch (IOException e) {
      throw new RuntimeException("Could not read " + AUDIT_MODELS_RESOURCE, e);
    } finally {
      try {
        // A close failure is only logged, so it never hides the read's result or exception.
        in.close();
      } catch (IOException e) {
        LOG.warn("Could not close " + AUDIT_MODELS_RESOURCE, e);
      }
    }
  }

  /** Trusts every certificate: for a management server whose certificate is not checked. */
  public static class AcceptAllTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
