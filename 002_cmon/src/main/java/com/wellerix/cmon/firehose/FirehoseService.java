package com.wellerix.cmon.firehose;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FirehoseService {
	private final String name;
	private List<FirehoseService> dependencies;
	private boolean running;

	private static Logger LOG = LoggerFactory.getLogger(FirehoseService.class);

	public FirehoseService(String name) {
		this.name = name;
		dependencies = new ArrayList<FirehoseService>();
		running = false;
	}

	public void addDependency(FirehoseService service) {
		dependencies.add(service);
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns "STOPPED" when there is no thread.
	 */
	public static String threadState(Thread t) {
		return (t == null) ? "STOPPED" : t.getState().toString();
	}

	/**
	 * Dependencies start before this service and stop after it; calling again while running does
	 * nothing.
	 */
	public void start() throws FirehoseServiceException {
		if (!running) {
			// TODO: Could do better here - handle the deps graph and make sure
			// if we're being started with many dependencies, they get started
			// the right way. For now, no 'diamond' deps are allowed... essentially
			// only a 1-to-many graph.
			// NOTE: Right now for deps we're not "taking too good of care" of the uncheked
			// exception that can pop. Not that it'll happen anyway in the firehose deps in
			// place as for now, but in general we probably should handle start/stop/status
			// a bit better.
			for (FirehoseService dep : this.dependencies) {
				// A dependency shared by two services is started only once, because of its own
				// running flag.
				dep.start();
			}
			
			LOG.info("Starting " + this.name);
			startService();
			// Set only after startService returns, so a failed start leaves the service able to be
			// retried.
			running = true;
		}
	}

	public void stop() throws FirehoseServiceException {
		if (running) {
			LOG.info("Stopping " + this.name);
			stopService();
			for (FirehoseService dep : this.dependencies) {
				dep.stop();
			}
			// If stopService throws, running stays true and the dependencies are not stopped.
			running = false;
		}
	}

	public void status(PrintWriter pw) {
		pw.println("<dl><dt><b>" + name + "</b> ");
		pw.println("(" + getClass().getCanonicalName() + ")<br />");
		pw.println("<hr size=\"1\" /></dt>");
		pw.println("<dd>");

		reportState(pw);
		pw.println("<br />");
		pw.println("<br />");
		if (dependencies.size() > 0) {
			for (FirehoseService child : dependencies) {
				child.status(pw);
			}
		}
		pw.println("</dd></dl>");
	}

	public abstract void startService() throws FirehoseServiceException;

	public abstract void stopService() throws FirehoseServiceException;

	public abstract void reportState(PrintWriter writer);
}
