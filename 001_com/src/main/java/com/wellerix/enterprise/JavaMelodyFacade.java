/*
 * Wraps the JavaMelody monitoring library through reflection, so the application runs whether or
 * not that library is on the classpath. Lookups by class name either create the library's proxy,
 * filter and session listener, or fall back to the unwrapped object or to null. The nested
 * MonitoringFilter and SessionListener are the objects a servlet container registers. Each builds
 * its delegate in its constructor and forwards calls only when that delegate is non-null.
 * MonitoringFilter can also log entry and exit of non-GET requests when a filter init parameter
 * turns this on, so init must run before doFilter for that logging to happen.
 */
package com.wellerix.enterprise;

import com.wellerix.cmf.Tuples.BiTuple;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shell object responsible for providing facade to JavaMelody library. It
 * checks for availability of JavaMelody., if yes, instantiate JavaMelody
 * objects or no-ops the shell object.
 */
public class JavaMelodyFacade {
    private final static Logger LOG = LoggerFactory.getLogger(JavaMelodyFacade.class);
    /**
     * Paths are normalized when the class loads, so prefix matching compares lower-case,
     * slash-terminated forms. For example, "/charts/timeSeries" becomes "/charts/timeseries/",
     * which matches "/charts/timeseries/x/" but not "/chartsfoo/".
     */
    private static final List<String> BLACK_LIST_PATH_PATTERN = ImmutableList.of(
        normalize("/charts/timeSeries"),
        normalize("/services/landingPageStatusContent")
    );
    /**
     * Name of the filter init parameter that enables entry/exit logging; any value other than
     * "true" in any letter case, including a missing parameter, leaves logging off.
     */
    private static final String LOG_ENTRY_EXIT_FOR_MUTATION_OP = "com.wellerix.enterprise.LOG_ENTRY_EXIT_FOR_MUTATION_OP";
    /**
     * Chooses which request/response pairs get logged. It returns the pair cast to HTTP types, or
     * null for non-HTTP requests, for GET in any letter case, and for paths under a blocked
     * prefix.
     */
    private static final Function<BiTuple<ServletRequest, ServletResponse>, BiTuple<HttpServletRequest, HttpServletResponse>> GET_HTTP_SERVLET_TO_LOG
        = new Function<BiTuple<ServletRequest, ServletResponse>, BiTuple<HttpServletRequest, HttpServletResponse>>() {
        @Override
        public BiTuple<HttpServletRequest, HttpServletResponse> apply(BiTuple<ServletRequest, ServletResponse> input) {
            if (!(input.getFirst() instanceof HttpServletRequest)) {
                return null;
            }
            HttpServletRequest httpReq = (HttpServletRequest) input.getFirst();
            HttpServletResponse httpRes = (HttpServletResponse) input.getSecond();
            if (httpReq.getMethod().equalsIgnoreCase("get")) {
                return null;
            }
            // Null or empty path info normalizes to "/", which matches no blocked prefix, so such
            // non-GET requests are still logged.
            String path = normalize(httpReq.getPathInfo());
            for (String prefix : BLACK_LIST_PATH_PATTERN) {
                if (path.startsWith(prefix)) {
                    return null;
                }
            }
            return BiTuple.of(httpReq, httpRes);
        }
    };
    /**
     * Logs the method and the raw, unnormalized path info before the delegate or chain runs.
     */
    private static final Function<BiTuple<ServletRequest, ServletResponse>, Void> LOG_ENTRY
        = new Function<BiTuple<ServletRequest, ServletResponse>, Void>() {
        @Override
        public Void apply(BiTuple<ServletRequest, ServletResponse> input) {
            BiTuple<HttpServletRequest, HttpServletResponse> logIt = GET_HTTP_SERVLET_TO_LOG.apply(input);
            if (logIt != null) {
                LOG.info(String.format("Entering HTTP Operation: Method:%s, Path:%s",
                    logIt.getFirst().getMethod(), logIt.getFirst().getPathInfo()));
            }
            return null;
        }
    };
    /**
     * Called from doFilter's finally block, so the status is read after the chain returned or
     * threw.
     */
    private static final Function<BiTuple<ServletRequest, ServletResponse>, Void> LOG_EXIT
        = new Function<BiTuple<ServletRequest, ServletResponse>, Void>() {
        @Override
        public Void apply(BiTuple<ServletRequest, ServletResponse> input) {
            BiTuple<HttpServletRequest, HttpServletResponse> logIt = GET_HTTP_SERVLET_TO_LOG.apply(input);
            if (logIt != null) {
                LOG.info(String.format("Exiting HTTP Operation: Method:%s, Path:%s, Status:%s",
                    logIt.getFirst().getMethod(), logIt.getFirst().getPathInfo(), logIt.getSecond().getStatus()));
            }
            return null;
        }
    };
    /**
     * Default for both logging hooks, so doFilter logs nothing unless init swaps in the real
     * functions.
     */
    private static final Function<BiTuple<ServletRequest, ServletResponse>, Void> NO_OP
        = new Function<BiTuple<ServletRequest, ServletResponse>, Void>() {
        public Void apply(BiTuple<ServletRequest, ServletResponse> input) {
            return null;
        }
    };

    /**
     * Looks up JavaMelody's static createProxy by reflection. Any failure, whether the class is
     * missing or the invoke throws, is logged and the original object is returned unchanged.
     */
    public static <T> T createProxy(T original) {
        try {
            Class<?> mProxyClass = Class.forName("net.bull.javamelody.MonitoringProxy");
            Method m = mProxyClass.getMethod("createProxy", Object.class);
            return (T) m.invoke(null, original);
        } catch (Exception e) {
            LOG.info("No JavaMelody facade for: {}, {}", original.toString(), e.getMessage());
        }
        return original;
    }

    /**
     * Returns null when the library is absent; a loaded class that is not a Filter would make the
     * cast throw ClassCastException.
     */
    public static Filter createFilter() {
        return (Filter) instantiateClass("net.bull.javamelody.MonitoringFilter");
    }

    private static Object createSessionListener() {
        return instantiateClass("net.bull.javamelody.SessionListener");
    }

    /**
     * Loads the class by name and calls its public no-argument constructor. Any failure, such as a
     * missing class, no such constructor or a constructor that throws, is logged at info level and
     * yields null, which the delegating wrappers treat as "skip the library".
     */
    public static Object instantiateClass(String className) {
        try {
            Class<?> filterClass = Class.forName(className);
            Constructor<?> constructor = filterClass.getConstructor();
            return constructor.newInstance();
        } catch (Exception e) {
            LOG.info("No JavaMelody class {}: {}", className, e.getMessage());
        }
        return null;
    }

    /**
     * Tests only for the proxy class; the filter and listener classes are looked up separately
     * when instantiated.
     */
    public static boolean isAvailable() {
        try {
            Class.forName("net.bull.javamelody.MonitoringProxy");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Lower-cases, trims and appends a trailing slash so that "/Foo" and "/foo/" compare equal.
     * For example, " /Services/X " becomes "/services/x/", and null or empty becomes "/".
     */
    private static String normalize(String path) {
        if (StringUtils.isEmpty(path)) {
            return "/";
        }
        String result = path.toLowerCase().trim();
        return result.endsWith("/") ? result : result + "/";
    }

    /* Delegates to the JavaMelody filter when available, otherwise passes the request down the chain */
    public static class MonitoringFilter implements Filter {
        private Filter delegate;
        private Function<BiTuple<ServletRequest, ServletResponse>, Void> logEntry = NO_OP;
        private Function<BiTuple<ServletRequest, ServletResponse>, Void> logExit = NO_OP;

        /**
         * The delegate is resolved once per instance; null means requests go straight down the
         * chain.
         */
        public MonitoringFilter() {
            this.delegate = createFilter();
        }

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
            // The logging hooks are enabled before the delegate is initialized, whether or not
            // JavaMelody is present.
            if (Boolean.parseBoolean(filterConfig.getInitParameter(LOG_ENTRY_EXIT_FOR_MUTATION_OP))) {
                logEntry = LOG_ENTRY;
                logExit = LOG_EXIT;
            }
            if (delegate != null) {
                delegate.init(filterConfig);
            }
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            // The finally block guarantees the exit log even when the chain throws, recording
            // whatever status the response holds at that moment.
            try {
                logEntry.apply(BiTuple.of(request, response));
                if (delegate != null) {
                    delegate.doFilter(request, response, chain);
                } else {
                    // Without JavaMelody the request must still be passed on; otherwise the rest
                    // of the chain and the servlet would never run.
                    chain.doFilter(request, response);
                }
            } finally {
                logExit.apply(BiTuple.of(request, response));
            }
        }

        @Override
        public void destroy() {
            if (delegate != null) {
                delegate.destroy();
            }
        }
    }

    /**
     * Implements all three listener interfaces so one registration forwards context, session
     * lifecycle and activation events. Each method casts the delegate to the matching interface.
     */
    public static class SessionListener implements HttpSessionListener, HttpSessionActivationListener, ServletContextListener {
        private Object delegate;

        /**
         * A null delegate when the library is missing turns every callback into a no-op.
         */
        public SessionListener() {
            this.delegate = createSessionListener();
        }

        @Override
        public void contextInitialized(ServletContextEvent sce) {
            if (delegate != null) {
                ((ServletContextListener) delegate).contextInitialized(sce);
            }
        }

        @Override
        public void contextDestroyed(ServletContextEvent sce) {
            if (delegate != null) {
                ((ServletContextListener) delegate).contextDestroyed(sce);
            }
        }

        @Override
        public void sessionCreated(HttpSessionEvent se) {
            if (delegate != null) {
                ((HttpSessionListener) delegate).sessionCreated(se);
            }
        }

        @Override
        public void sessionDestroyed(HttpSessionEvent se) {
            if (delegate != null) {
                ((HttpSessionListener) delegate).sessionDestroyed(se);
            }
        }

        @Override
        public void sessionWillPassivate(HttpSessionEvent se) {
            if (delegate != null) {
                ((HttpSessionActivationListener) delegate).sessionWillPassivate(se);
            }
        }

        @Override
        public void sessionDidActivate(HttpSessionEvent se) {
            if (delegate != null) {
                ((HttpSessionActivationListener) delegate).sessionDidActivate(se);
            }
        }
    }
}
