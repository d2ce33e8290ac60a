/*
 * Logs Kafka consumer rebalances to standard output. Each callback prints a label and then every
 * partition in the revoked or assigned set, one per line; Kafka calls them from within the
 * subscribing consumer's poll.
 */
package welsalia;

import java.util.Collection;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.common.TopicPartition;

public class MyRebalanceListener implements ConsumerRebalanceListener {
    public void onPartitionsRevoked(Collection<TopicPartition> partitions){
    	System.out.println("onPartionRevoked");
    	for(TopicPartition p: partitions)
    		System.out.println( p.toString());
    }
    
    public void onPartitionsAssigned(Collection<TopicPartition> partitions){
    	System.out.println("onPartionAssigned");
    	for(TopicPartition p: partitions)
    		System.out.println( p.toString() );
    }
}
