/*
 * Sends each message argument to one topic through a QbusProducer, waiting for each send to
 * finish, then reads the messages back with a QbusConsumer and prints each value. The producer is
 * closed before the consumer is made, so the two never run together.
 */
package welsalia.example;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;

import welsalia.MyRebalanceListener;
import welsalia.QbusConsumer;
import welsalia.QbusProducer;

/**
 * A caller's use of the library: sends the messages given to a topic with a QbusProducer, then
 * polls them back with a QbusConsumer and prints each.
 * Usage: Example <cluster> <topic> <message>..., with qbus.qconf.url set to the qconf service.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		List<String> topics = List.of(args[1]);
		// With only two arguments this list is empty, and the poll loop below then ends at once
		// because received < 0 is never true.
		List<String> messages = Arrays.asList(args).subList(2, args.length);

		QbusProducer<String, String> producer = new QbusProducer<String, String>(args[0], "example/producer.properties", topics);
		for (String message : messages)
		{
			// get() blocks until the send completes, so every message is written before the
			// consumer starts.
			producer.getProducer().send(new ProducerRecord<String, String>(args[1], message)).get();
		}
		producer.getProducer().close();

		QbusConsumer<String, String> consumer = new QbusConsumer<String, String>(args[0], "example/consumer.properties", topics,
				new MyRebalanceListener());
		int received = 0;
		// At most 30 polls of up to one second each; the loop ends early once as many records have
		// arrived as messages were sent.
		for (int i = 0; i < 30 && received < messages.size(); i++)
		{
			for (ConsumerRecord<String, String> record : consumer.getConsumer().poll(Duration.ofSeconds(1)))
			{
				System.out.println("received: " + record.value());
				received++;
			}
		}
		consumer.getConsumer().close();
	}
}
