package com.wellerix.cmf.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An event about a logged message; its EXCEPTION_TYPES attribute names the exceptions involved.
 */
public class LogEvent extends SimpleEvent {

  public LogEvent(String content, Date timestamp, Map<String, List<String>> attributes) {
    super(content, timestamp, attributes);
  }

  /**
   * The class names of the throwable and of each of its causes, outermost first, each once.
   */
  public static List<String> getExceptionTypes(Throwable throwable) {
    List<String> types = Lists.newArrayList();
    // The identity set stops the walk at a cause that was already seen, so a cycle of causes
    // cannot loop forever.
    Set<Throwable> seen = Sets.newIdentityHashSet();
    for (Throwable t = throwable; t != null && seen.add(t); t = t.getCause()) {
      String type = t.getClass().getName();
      // Repeated class names are kept once, so an IOException wrapping an IOException gives one
      // entry. A null throwable gives an empty list.
      if (!types.contains(type)) {
        types.add(type);
      }
    }
    return types;
  }
}
