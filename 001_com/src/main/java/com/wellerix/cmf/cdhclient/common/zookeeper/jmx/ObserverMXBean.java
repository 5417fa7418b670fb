package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

/**
 * The MXBean of a ZooKeeper observer.
 */
public interface ObserverMXBean extends FollowerMXBean {
}
