/*
 * Turns an SCM health value and its reason into a translated explanation for health test results.
 * A host-health reason combined with CONCERNING, BAD or UNKNOWN health returns a host-specific
 * message at once. Every other case picks a message by reason and fills in the caller's status
 * text where that message takes it.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthReason;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;

import java.text.MessageFormat;

public class ScmHealthUtil {

  public static String translateScmHealthReason(Enums.ScmHealth health,
      ScmHealthReason reason, String status) {
    // Every branch of the reason switch below assigns this, default included.
    String scmHealthReasonMessage = null;
    // For host health reasons, get the message for the health and then
    // return it directly; if the ScmHealth did not indicate a problem then we
    // will continue.

    if (reason == ScmHealthReason.HOST_HEALTH) {
      MessageCode code = null;
      // health must not be null here, since switching on a null enum throws NullPointerException.
      switch (health) {
      case CONCERNING:
        code = MessageCode.HEALTH_TEST_SCM_HEALTH_HOST_CONCERNING_RESULT;
        break;
      case BAD:
        code = MessageCode.HEALTH_TEST_SCM_HEALTH_HOST_BAD_RESULT;
        break;
      // UNKNOWN keeps its code as it runs through the empty GOOD and default labels, so it is
      // returned just like CONCERNING and BAD.
      case UNKNOWN:
        code = MessageCode.HEALTH_TEST_SCM_HEALTH_HOST_UNKNOWN_RESULT;
      case GOOD:
      default:
      }
      // If we had a matching code that has a meaningful health problem,
      // return it.
      if (code != null) {
        return Translator.t(code.key);
      }
    }

    // A null reason throws NullPointerException here. HOST_HEALTH with GOOD health also reaches
    // this switch, and because it has no case of its own it falls to default and gets the unknown
    // message.
    switch (reason) {
    case GOOD: {
      MessageCode code = MessageCode.HEALTH_TEST_SCM_HEALTH_GOOD_RESULT;
      // The status text fills argument 0 of the translated pattern.
      scmHealthReasonMessage =
          MessageFormat.format(Translator.t(code.key), status);
      break;
    }
    case NO_PROCESSES: {
      MessageCode code = MessageCode.HEALTH_TEST_SCM_HEALTH_NO_PROCESSES_RESULT;
      scmHealthReasonMessage =
          MessageFormat.format(Translator.t(code.key), status);
      break;
    }
    case PENDING_CHANGE: {
      MessageCode code =
          MessageCode.HEALTH_TEST_SCM_HEALTH_PENDING_CHANGE_RESULT;
      // The pending-change, backoff, fatal and default cases take no status text.
      scmHealthReasonMessage = Translator.t(code.key);
      break;
    }
    case PROCESS_STATE_STOPPED: {
      MessageCode code = MessageCode.HEALTH_TEST_SCM_HEALTH_PROCESS_STATE_RESULT;
      // Process-state messages share one pattern: argument 0 is the translated role state this
      // reason names (here STOPPED), and argument 1 is the caller's status text. The next three
      // cases differ only in that state.
      scmHealthReasonMessage =
          MessageFormat.format(Translator.t(code.key),
              Translator.t(RoleStateDisabledHealthTestResult
                  .getStatusStringKey(RoleState.STOPPED)),
              status);
      break;
    }
    case PROCESS_STATE_STARTING: {
      MessageCode code = MessageCode.HEALTH_TEST_SCM_HEALTH_PROCESS_STATE_RESULT;
      scmHealthReasonMessage =
          MessageFormat.format(Translator.t(code.key),
              Translator.t(RoleStateDisabledHealthTestResult
                  .getStatusStringKey(RoleState.STARTING)),
              status);
      break;
    }
    case PROCESS_STATE_RUNNING: {
      MessageCode code = MessageCode.HEALTH_TEST_SCM_HEALTH_PROCESS_STATE_RESULT;
      scmHealthReasonMessage =
          MessageFormat.format(Translator.t(code.key),
              Translator.t(RoleStateDisabledHealthTestResult
                  .getStatusStringKey(RoleState.RUNNING)),
              status);
      break;
    }
    case PROCESS_STATE_STOPPING: {
      MessageCode code = MessageCode.HEALTH_TEST_SCM_HEALTH_PROCESS_STATE_RESULT;
      scmHealthReasonMessage =
          MessageFormat.format(Translator.t(code.key),
              Translator.t(RoleStateDisabledHealthTestResult
                  .getStatusStringKey(RoleState.STOPPING)),
              status);
      break;
    }
    case PROCESS_STATE_EXITED: {
      MessageCode code = MessageCode.HEALTH_TEST_SCM_HEALTH_PROCESS_EXITED_RESULT;
      // The exited and exited-while-decommissioning reasons have their own patterns, which take
      // only the status.
      scmHealthReasonMessage =
          MessageFormat.format(Translator.t(code.key), status);
      break;
    }
    case PROCESS_STATE_EXITED_DECOMMISSIONING: {
      MessageCode code =
          MessageCode.HEALTH_TEST_SCM_HEALTH_PROCESS_EXITED_DECOMMISSIONING_RESULT;
      scmHealthReasonMessage =
          MessageFormat.format(Translator.t(code.key), status);
      break;
    }
    case PROCESS_STATE_BACKOFF: {
      MessageCode code =
          MessageCode.HEALTH_TEST_SCM_HEALTH_PROCESS_BACKOFF_RESULT;
      scmHealthReasonMessage = Translator.t(code.key);
      break;
    }
    case PROCESS_STATE_FATAL: {
      MessageCode code =
          MessageCode.HEALTH_TEST_SCM_HEALTH_PROCESS_FATAL_RESULT;
      scmHealthReasonMessage = Translator.t(code.key);
      break;
    }
    default: {
      MessageCode code = MessageCode.HEALTH_TEST_SCM_HEALTH_UNKNOWN_RESULT;
      scmHealthReasonMessage = Translator.t(code.key);
      break;
    }
    }
    return scmHealthReasonMessage;
  }
}
