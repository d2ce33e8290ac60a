/*
 * Keeps one ZooKeeper session for a Qbus client. createConnection must be called first, because
 * every other method uses the zk field that it sets. When the session expires, the watcher opens a
 * new session and creates every registered path again, with no data. registerPath does not create
 * a path itself, so callers also create it once with createEphPath. Failed zk calls become a
 * QbusException whose message names the path.
 */
package welsalia;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One zk session for a Qbus client. Ephemeral paths handed to registerPath are created again
 * whenever the session expires and a new one is made, so the client stays marked online.
 */
public class QbusZkUtil
{
	private static final Logger log = LoggerFactory.getLogger(QbusZkUtil.class);

	private final String zkList;

	private final int sessionTimeout;

	/**
	 * Concurrent because registerPath may add paths from a caller thread while recreateSession
	 * reads them on the zk event thread.
	 */
	private final Set<String> registeredPaths = ConcurrentHashMap.newKeySet();

	/**
	 * Volatile because recreateSession replaces the session on the event thread while caller
	 * threads read it.
	 */
	private volatile ZooKeeper zk;

	public QbusZkUtil(String zkList, int sessionTimeout)
	{
		this.zkList = zkList;
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * Opens a new session and returns once it is connected.
	 */
	public void createConnection()
	{
		CountDownLatch connected = new CountDownLatch(1);
		try
		{
			// This watcher is the session's default watcher, so it receives both the connect event
			// and the expiry event.
			zk = new ZooKeeper(zkList, sessionTimeout, event -> {
				if (event.getState() == KeeperState.SyncConnected)
				{
					connected.countDown();
				} else if (event.getState() == KeeperState.Expired)
				{
					recreateSession();
				}
			});
			// Blocks until the first SyncConnected event arrives; later SyncConnected events count
			// a latch that is already at zero, which does nothing.
			connected.await();
		} catch (IOException | InterruptedException e)
		{
			throw new QbusException("Cannot connect to zk " + zkList + ": " + e);
		}
	}

	// runs on the expired session's event thread; the new session reports on its own
	private void recreateSession()
	{
		log.warn("zk session expired, reconnecting to {}", zkList);
		// Waits for the new session to connect before the paths below are created in it.
		createConnection();
		for (String path : registeredPaths)
		{
			// A path that already exists gives false here, and that result is ignored.
			createEphPath(path, null);
		}
	}

	public boolean existPath(String path)
	{
		try
		{
			return zk.exists(path, false) != null;
		} catch (KeeperException | InterruptedException e)
		{
			throw failure(path, e);
		}
	}

	/**
	 * Joins the "host" and "port" that each broker under brokerPath wrote there as
	 * host:port,host:port.
	 */
	public String getBrokerList(String brokerPath)
	{
		List<String> brokers = new ArrayList<String>();
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			for (String id : zk.getChildren(brokerPath, false))
			{
				// Each child's data is read as JSON; for children "1" and "2" holding hosts a and
				// b with port 9092, the result is "a:9092,b:9092". No children gives "". A missing
				// host or port field gives null from get, and calling asText or asInt on it throws
				// NullPointerException.
				JsonNode broker = mapper.readTree(zk.getData(brokerPath + "/" + id, false, null));
				brokers.add(broker.get("host").asText() + ":" + broker.get("port").asInt());
			}
		} catch (KeeperException | InterruptedException | IOException e)
		{
			throw failure(brokerPath, e);
		}
		return String.join(",", brokers);
	}

	/**
	 * Creates the missing parents too, without data.
	 */
	public void createPersisPath(String path, byte[] data)
	{
		try
		{
			// For "/a/b/c" this checks "/a" (end 2), then "/a/b" (end 4); indexOf then returns -1
			// and the loop stops. If the last node already exists, create throws, and the caller
			// gets a QbusException.
			for (int end = path.indexOf('/', 1); end > 0; end = path.indexOf('/', end + 1))
			{
				if (zk.exists(path.substring(0, end), false) == null)
				{
					zk.create(path.substring(0, end), null, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				}
			}
			zk.create(path, data, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (KeeperException | InterruptedException e)
		{
			throw failure(path, e);
		}
	}

	/**
	 * Remembers an ephemeral path to create again in each new session.
	 */
	public void registerPath(String path)
	{
		registeredPaths.add(path);
	}

	/**
	 * Returns false when the path is already there.
	 */
	public boolean createEphPath(String path, byte[] data)
	{
		try
		{
			// The node lasts only as long as the session that creates it.
			zk.create(path, data, Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
			return true;
		} catch (KeeperException.NodeExistsException e)
		{
			return false;
		} catch (KeeperException | InterruptedException e)
		{
			throw failure(path, e);
		}
	}

	/**
	 * Ends the session, so its ephemeral nodes go.
	 */
	public void close()
	{
		try
		{
			zk.close();
		} catch (InterruptedException e)
		{
			// Restores the interrupt flag so the caller can still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	private static QbusException failure(String path, Exception e)
	{
		return new QbusException("zk operation on " + path + " failed: " + e);
	}
}
