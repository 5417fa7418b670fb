package com.wellerix.cmon.firehose;

import com.wellerix.cmon.RateMonitor;

import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.Bootstrap;
import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroupFuture;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Netty server fronting the agent. 
 */
public class FirehoseListener extends FirehoseService {
	/**
	 * Read once when the class loads; later configuration changes don't affect it.
	 */
	public static final int MAX_FRAME = 
			CMONConfiguration.getSingletonConfig().getInt("netty.max.frame.size", 65535);
	final String host;
	final int port;
	/**
	 * When false, the listener binds UDP instead of a TCP server socket.
	 */
	boolean useTCP=true;
	Channel channel;
	ChannelFactory factory;
	DefaultChannelGroup group;
	private AgentMessageServiceHandler handler;
	private final List<AgentMessageServiceHandler> handlers =
			new CopyOnWriteArrayList<AgentMessageServiceHandler>();
	private FirehosePipeline processingPipeline = null;
	private RateMonitor rateMonitor = null;
	
	private static Logger LOG = LoggerFactory.getLogger(FirehoseListener.class);

	public FirehoseListener(String host, int port, boolean useTCP) {
		super("Agent Message Listener");
		this.host = host;
		this.port = port;
		this.useTCP = useTCP;
		// The monitor only polls getNumEventsSeen, so it can be created before any handler exists.
		setupRateMonitor();
	}
	
	private void setupRateMonitor() {
		this.rateMonitor = new RateMonitor("RateMonitor-FirehoseListener") {
			
			@Override
			protected long getEventCnt() {
				return FirehoseListener.this.getNumEventsSeen();
			}
		};
	}
	
	/**
	 * Returns the total number of messages received. 
	 * TODO: A neater way to handle an uninitialized server?
	 */
	public long getNumEventsSeen() {
		long total = 0L;
		for (AgentMessageServiceHandler h : handlers) {
			total += h.getNumEventsSeen();
		}
		
		// With no handler yet, nothing has been received and the total stays 0.
		return total;
	}
	
	/**
	 * Return the last time that we have recived an agent message. Returns 0 if
	 * the handler hasn't been set up yet. 
	 */
	public long getLastEventTime() {
		long last = 0L;
		for (AgentMessageServiceHandler h : handlers) {
			last = Math.max(last, h.lastHeard);
		}
		
		return last;
	}
	
	/**
	 * Sets up the pipeline for the listener. Rather of keeping around the factory
	 * both w/ TCP and UDP we take a Bootstrap as a parameter. It seems like in both
	 * cases there's a major part of the pipeline setup shared, so extracting it in
	 * a single method. 
	 * 
	 * TODO: Use args.
	 * @param bootstrap Received Bootstrap that will have the pipeline set.
	 */
	void setPipeline(Bootstrap bootstrap) {
		// The same pipeline setup is used for both the TCP and the UDP bootstrap.
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {

			@Override
			public ChannelPipeline getPipeline() {
				ChannelPipeline p = Channels.pipeline();
				
				// TODO: Factory, configs, etc.
				// Checking for max frame sizing and also stripping off the size 
				// header (starting at index 0, 4 bytes, stripping 4 bytes) 
				p.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(
						MAX_FRAME, 0, 4, 0, 4));
				
				// A new handler is made for each pipeline; all are kept so that event counts
				// and lastHeard cover every connection.
				handler = new AgentMessageServiceHandler(group, processingPipeline);
				handlers.add(handler);
				p.addLast("handler", handler);
				
				return p;
			}
		});
	}

	public FirehosePipeline getProcessingPipeline() {
		return processingPipeline;
	}

	public void setProcessingPipeline(FirehosePipeline processingPipeline) {
		// Must be set before startService, because handlers capture the pipeline value when they
		// are created.
		this.processingPipeline = processingPipeline;
	}
	
	@Override
	public void startService() {
		group = new DefaultChannelGroup("firehoseListener.channels");
		if (useTCP) {
			factory = new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(),
	            Executors.newCachedThreadPool());
			
			ServerBootstrap bootstrap = new ServerBootstrap(factory);
			bootstrap.setOption("child.tcpNoDelay", new Boolean(true));
			bootstrap.setOption("child.keepAlive", new Boolean(true));
			
			setPipeline(bootstrap);
			channel = bootstrap.bind(new InetSocketAddress(host, port));
		} else {
			factory = new NioDatagramChannelFactory(Executors.newCachedThreadPool());
			ConnectionlessBootstrap bootstrap = new ConnectionlessBootstrap(
					factory);
			setPipeline(bootstrap);
			channel = bootstrap.bind(new InetSocketAddress(host, port));
		}
		if (channel != null) {
			group.add(channel);
		}
		this.rateMonitor.start();

		LOG.info("Running Firehose server on " + host + ":" + port);
	}

	@Override
	public void reportState(PrintWriter writer) {
		String protocol = useTCP ? "tcp" : "udp";		
		writer.println("Listening for agent messages on " + host + ":"
				+ port + " using " + protocol + ".<br/>");
		long now = System.currentTimeMillis();
		// Before the first message, lastHeard is 0, so this shows the seconds since the epoch.
		long elapsed = (now - getLastEventTime()) / 1000;
		writer.println("Last agent message heard " + elapsed + " secs ago.<br/>");
		writer.println("A total of " + getNumEventsSeen() + " messages received.");
		writer.format("Current rate: %.2f msg/sec. Max rate: %.2f msg/sec.", 
		        this.rateMonitor.getRate(), this.rateMonitor.getMaxRate());
	}

	@Override
	public void stopService() {
		this.rateMonitor.stop();
		// Closing the group also closes the bound channel, and it is waited on before the thread
		// pools are released.
		ChannelGroupFuture f = group.close();
		f.awaitUninterruptibly();

		factory.releaseExternalResources();
	}

}
