/*
 * Both servers listen on ports the OS picks and keep their data in a new temporary directory; one
 * offsets partition with one replica lets a single broker serve consumer groups.
 */
package welsalia.stubs;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import scala.Option;
import welsalia.QbusConstants;
import welsalia.QbusUtil;

/*
 * Local launcher, standing in for a managed Qbus cluster and its operators. It starts a real
 * ZooKeeper and a real Kafka broker in ZooKeeper mode on 127.0.0.1, and a QconfStub that holds
 * this ZooKeeper as the zk list of the cluster named; then it registers this host as producer and
 * consumer of each topic named, as the cluster's operators would.
 * Usage: LocalCluster <cluster> <topic>...; it prints the qconf url and runs until stopped.
 */
public class LocalCluster
{
	// One of QbusConstants.QCONF_CLUSTER_LIST, after several that hold nothing. It is named here
	// so that QbusConstants is first read after the caller has set qbus.qconf.url.
	static final String IDC = "corp";

	public final ZooKeeperServer zkServer;

	public final KafkaServer broker;

	public final String zkList;

	public final String qconfUrl;

	public LocalCluster(String cluster, List<String> topics) throws Exception
	{
		Path dir = Files.createTempDirectory("qbus-local");
		zkServer = new ZooKeeperServer(dir.resolve("zk").toFile(), dir.resolve("zk").toFile(), 500);
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
		factory.startup(zkServer);
		zkList = "127.0.0.1:" + factory.getLocalPort();

		Properties props = new Properties();
		props.put("zookeeper.connect", zkList);
		props.put("listeners", "PLAINTEXT://127.0.0.1:0");
		props.put("log.dirs", dir.resolve("kafka").toString());
		props.put("offsets.topic.replication.factor", "1");
		props.put("offsets.topic.num.partitions", "1");
		props.put("group.initial.rebalance.delay.ms", "0");
		broker = new KafkaServer(new KafkaConfig(props), Time.SYSTEM, Option.empty(), false);
		broker.startup();

		for (String topic : topics)
		{
			for (String role : List.of("producer", "consumer"))
			{
				broker.zkClient().makeSurePersistentPathExists(
						QbusConstants.REGISTER_PATH + "/" + topic + "/" + role + "/" + QbusUtil.getHostname());
			}
		}
		qconfUrl = new QconfStub(Map.of(IDC, Map.of(QbusConstants.QCONF_QBUS_ZK_LIST_NODE_PATH + "/" + cluster, zkList))).url();
	}

	public static void main(String[] args) throws Exception
	{
		LocalCluster local = new LocalCluster(args[0], Arrays.asList(args).subList(1, args.length));
		System.out.println("qbus.qconf.url=" + local.qconfUrl);
		Thread.currentThread().join();
	}
}
