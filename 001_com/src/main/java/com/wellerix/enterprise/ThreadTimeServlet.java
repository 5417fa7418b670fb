/*
 * Renders an HTML table with the CPU, user, blocked and waited time of every live thread, sorted
 * with the busiest thread first, followed by a totals row. Between requests it keeps each thread's
 * last CPU time and the time of the last request, so each page also shows CPU used since the
 * previous load.
 */
package com.wellerix.enterprise;

import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dumps the time used by each thread.
 */
public class ThreadTimeServlet extends HttpServlet {

  /**
   * Orders threads by total CPU time in descending order: negating the natural comparison puts the
   * larger time first.
   */
  private static final class ThreadInfoComparator implements Comparator<ThreadInfo> {

    private ThreadMXBean threadMXBean;

    ThreadInfoComparator(ThreadMXBean threadMXBean) {
      this.threadMXBean = threadMXBean;
    }

    @Override
    public int compare(ThreadInfo o1, ThreadInfo o2) {
      long cpuTime1 = threadMXBean.getThreadCpuTime(o1.getThreadId());
      long cpuTime2 = threadMXBean.getThreadCpuTime(o2.getThreadId());
      return -1 * Ordering.natural().compare(cpuTime1, cpuTime2);
    }

  }

  private final ThreadMXBean threadMXBean;
  /**
   * Last CPU time seen for each thread id, in nanoseconds, used for the Since Previous column.
   */
  private HashMap<Long, Long> previous = Maps.newHashMap();
  private long previousMillis;

  public ThreadTimeServlet() {
    previousMillis = 0;
    threadMXBean = ManagementFactory.getThreadMXBean();
  }

  /**
   * Synchronized because previous and previousMillis are read and updated together on every
   * request.
   */
  public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException {
    response.setContentType("text/html");
    response.setStatus(HttpServletResponse.SC_OK);
    response.getWriter().println("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n"
        + "<html><head><title>Thread CPU Usage</title></head>\n"
        + "<body><table>");
    long now = System.currentTimeMillis();
    long timeDelta = 0;
    // On the first request there is no earlier timestamp, so the delta stays 0 and the page
    // reports 0.0 seconds.
    if (previousMillis != 0) {
      timeDelta = now - previousMillis;
    }
    previousMillis = now;
    response.getWriter().printf("Deltas are for %s seconds.", (timeDelta / 1000.0));
    response.getWriter().println("<tr><th>id</th><th>Name</th><th>CPU</th><th>Since Previous</th>" +
        "<th>User</th><th>Blocked</th><th>Waited</th><th>Frame</th></tr>");
    // Fetches at most two stack frames per thread; only the top frame is shown. ThreadMXBean gives
    // a null entry for a thread that ended after its id was read; nullsLast sorts these to the end
    // and the loop skips them.
    ThreadInfo[] allThreads = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), 2);
    Arrays.sort(allThreads, Ordering.from(new ThreadInfoComparator(threadMXBean)).nullsLast());
    long sumBlockedTime = 0;
    long sumWaitedTime = 0;
    long sumCpuTime = 0;
    long sumUserTime = 0;
    for (ThreadInfo thread : allThreads) {
      if (thread == null) {
        continue;
      }
      long blockedTime = thread.getBlockedTime();
      // Blocked and waited times are -1 when contention monitoring is off, so only positive values
      // enter the sums.
      sumBlockedTime += blockedTime > 0 ? blockedTime : 0;
      long waitedTime = thread.getWaitedTime();
      sumWaitedTime += waitedTime > 0 ? waitedTime : 0;
      long cpuTime = threadMXBean.getThreadCpuTime(thread.getThreadId());
      sumCpuTime += cpuTime;
      long userTime = threadMXBean.getThreadUserTime(thread.getThreadId());
      sumUserTime += userTime;
      Long prevCPU = previous.get(thread.getThreadId());
      long delta = 0;
      if (prevCPU != null) {
        // A thread seen for the first time has no earlier value and shows 0.
        delta = cpuTime - prevCPU;
      }
      previous.put(thread.getThreadId(), cpuTime);
      String stackElement = "---";
      if (thread.getStackTrace() != null && thread.getStackTrace().length > 0) {
        StackTraceElement e = thread.getStackTrace()[0];
        stackElement = e.getClassName() + "." + e.getMethodName() + " (" + e.getFileName() + ":" + e.getLineNumber()
            + ")";
      }
      // CPU and user times are nanoseconds divided by 1e9, so 2,500,000,000 ns shows as 2.500.
      // Blocked and waited times are milliseconds divided by 1000. Numbers use the locale from
      // Translator's thread locale.
      response.getWriter().format(Translator.getThreadLocale().getLocale(), "<tr><td>%s</td><td>%s</td><td>%.3f</td><td>%.3f</td>" +
          "<td>%.3f</td><td>%.3f</td><td>%.3f</td><td>%s</td></tr>\n", thread.getThreadId(),
          thread.getThreadName(),
          (cpuTime / 1000000000.0),
          (delta / 1000000000.0),
          (userTime / 1000000000.0),
          (blockedTime / 1000.0),
          (waitedTime / 1000.0),
          stackElement);
    }
    // The totals row prints 0.0 in the Since Previous column instead of summing the deltas.
    response.getWriter().format(Translator.getThreadLocale().getLocale(),
        "<tr><td></td><td>%s</td><td>%.3f</td><td>%.3f</td>" +
            "<td>%.3f</td><td>%.3f</td><td>%.3f</td><td>%s</td></tr>\n", "SUM",
        (sumCpuTime / 1000000000.0),
        (0.0),
        (sumUserTime / 1000000000.0),
        (sumBlockedTime / 1000.0),
        (sumWaitedTime / 1000.0),
        "---");
    response.getWriter().println("</table></body></html>");
  }

}
