/*
 * Integration tests that run against one LocalCluster, started once for the class. They check that
 * records come back to the consumer, that empty and unregistered topics are refused, that the zk
 * list is looked up through qconf, and that the online node comes back after its session expires.
 * All tests share the same cluster, so zk nodes made by one test stay visible to the others.
 */
package welsalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welsalia.stubs.LocalCluster;

class QbusTest
{
	static final String CLUSTER = "local";

	static final String PRODUCER_PROPERTIES = "example/producer.properties";

	static final String CONSUMER_PROPERTIES = "example/consumer.properties";

	/**
	 * The name the tests expect each online node to carry.
	 */
	static final String CLIENT = QbusUtil.getHostname() + "_" + QbusUtil.getCurrentPid();

	static LocalCluster local;

	@BeforeAll
	static void startLocalCluster() throws Exception
	{
		local = new LocalCluster(CLUSTER, List.of("orders"));
		// Set only after the cluster is up, because the URL contains the stub's port, which the OS
		// picks.
		System.setProperty("qbus.qconf.url", local.qconfUrl);
	}

	/**
	 * The id of the session that owns the node; a persistent node has owner 0.
	 */
	long ephemeralOwner(String path)
	{
		return local.broker.zkClient().getDataAndStat(path)._2().getEphemeralOwner();
	}

	@Test
	void producedRecordsComeBackToTheConsumerAndBothClientsAreOnline() throws Exception
	{
		QbusProducer<String, String> producer = new QbusProducer<String, String>(CLUSTER, PRODUCER_PROPERTIES, List.of("orders"));
		producer.getProducer().send(new ProducerRecord<String, String>("orders", "first")).get();
		producer.getProducer().send(new ProducerRecord<String, String>("orders", "second")).get();

		QbusConsumer<String, String> consumer = new QbusConsumer<String, String>(CLUSTER, CONSUMER_PROPERTIES, List.of("orders"),
				new MyRebalanceListener());
		List<String> values = new ArrayList<String>();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Stdout is captured because the rebalance listener reports its assignment by printing;
		// the finally block restores it even when polling throws.
		System.setOut(new PrintStream(printed, true));
		try
		{
			for (int i = 0; i < 30 && values.size() < 2; i++)
			{
				consumer.getConsumer().poll(Duration.ofSeconds(1)).forEach(record -> values.add(record.value()));
			}
		} finally
		{
			System.setOut(stdout);
		}
		// The order of the records is checked; the single partition orders-0, asserted below,
		// keeps them in send order.
		assertEquals(List.of("first", "second"), values);
		assertTrue(printed.toString().contains("onPartionAssigned"), printed.toString());
		assertTrue(printed.toString().contains("orders-0"), printed.toString());
		assertTrue(local.broker.zkClient().pathExists("/welsalia/client/online/producer/orders/" + CLIENT));
		// Consumer nodes carry the group between the topic and the client; welsalia-example is the
		// group this test expects the consumer properties to give.
		assertTrue(local.broker.zkClient().pathExists("/welsalia/client/online/consumer/orders/welsalia-example/" + CLIENT));
		producer.getProducer().close();
		consumer.getConsumer().close();
	}

	@Test
	void emptyAndUnregisteredTopicsAreRefused()
	{
		// An empty list and a null list are both refused.
		assertThrows(QbusException.class, () -> new QbusProducer<String, String>(CLUSTER, PRODUCER_PROPERTIES, List.of()));
		assertThrows(QbusException.class, () -> new QbusConsumer<String, String>(CLUSTER, CONSUMER_PROPERTIES, null));

		String producerRefusal = assertThrows(QbusException.class,
				() -> new QbusProducer<String, String>(CLUSTER, PRODUCER_PROPERTIES, List.of("unregistered"))).getMessage();
		String consumerRefusal = assertThrows(QbusException.class,
				() -> new QbusConsumer<String, String>(CLUSTER, CONSUMER_PROPERTIES, List.of("unregistered"))).getMessage();
		for (String refusal : List.of(producerRefusal, consumerRefusal))
		{
			// Each refusal message must name both this host and the topic.
			assertTrue(refusal.contains(QbusUtil.getHostname()) && refusal.contains("unregistered"), refusal);
		}
		// A refused topic must leave no online node behind.
		assertFalse(local.broker.zkClient().pathExists("/welsalia/client/online/producer/unregistered"));
		assertFalse(local.broker.zkClient().pathExists("/welsalia/client/online/consumer/unregistered"));
	}

	@Test
	void zkListComesFromTheFirstIdcThatHoldsIt()
	{
		assertEquals(local.zkList, QbusUtil.getZkList(CLUSTER));
		// An unknown cluster gives the four-letter string "null", not a null reference.
		assertEquals("null", QbusUtil.getZkList("unknown"));
	}

	@Test
	void onlineNodeIsCreatedOnceAndAgainAfterTheSessionExpires() throws Exception
	{
		// The local server's tickTime of 500 ms lets ZooKeeper grant sessions of up to 20 × 500 =
		// 10000 ms, so this timeout is granted in full.
		QbusZkUtil zkUtil = new QbusZkUtil(local.zkList, 10000);
		zkUtil.createConnection();
		assertTrue(QbusUtil.registerClient(zkUtil, "events", "group", true));
		// The node already exists, so this second call on the same path returns false.
		assertFalse(QbusUtil.registerClient(zkUtil, "events", "group", true));

		String path = "/welsalia/client/online/consumer/events/group/" + CLIENT;
		long expiredOwner = ephemeralOwner(path);
		// Expiring the session on the server sends Expired to the client's watcher, which
		// reconnects and creates the node again.
		local.zkServer.expire(expiredOwner);
		// Waits up to 100 × 100 ms = 10 s for the node to belong to a session other than the
		// expired one.
		for (int i = 0; i < 100 && (ephemeralOwner(path) == expiredOwner || ephemeralOwner(path) == 0); i++)
		{
			Thread.sleep(100);
		}
		assertNotEquals(expiredOwner, ephemeralOwner(path));
		assertNotEquals(0, ephemeralOwner(path));
	}
}
