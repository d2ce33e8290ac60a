/*
 * Builds a Kafka consumer whose bootstrap servers come from ZooKeeper rather than from the
 * properties file. The constructor loads the properties, resolves and connects to the cluster's
 * ZooKeeper, and rejects an empty topic list or any topic this host is not registered to consume.
 * Only then does it inject the broker list, subscribe, and record the host as online for each
 * topic under the consumer group. Callers poll through getConsumer.
 */
package welsalia;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QbusConsumer<K, V>
{
    private static final Logger log = LoggerFactory.getLogger(QbusConsumer.class);

    private final KafkaConsumer<K, V> kfkConsumer;
    
    private String hostname;
    
    private String zkList;
    
    private String brokerList = null;
    
    private QbusZkUtil zkUtil;
  
    
    public QbusConsumer(String cluster, String pathProperties, List<String> topics)
    {
    	// A null listener makes the constructor below subscribe without a rebalance callback.
    	this(cluster, pathProperties, topics, null);
    }

    public QbusConsumer(String cluster, String pathProperties, List<String> topics, ConsumerRebalanceListener listener)
    {    	
    	Properties props = new Properties();
    	try (InputStream in = new FileInputStream(pathProperties)) {
    		props.load(in);
    	}catch (IOException e) {
    		// The failure is only printed and construction continues with whatever was loaded, so
    		// a missing file leaves bootstrap.servers as the only property set below.
    		e.printStackTrace();
    	}	
        
        this.hostname = QbusUtil.getHostname();
        
        this.zkList = QbusUtil.getZkList(cluster);
        
        zkUtil = new QbusZkUtil(zkList, QbusConstants.ZK_SESSION_TIMEOUT);
        
        zkUtil.createConnection();

          
        //check param
        if(topics == null || topics.isEmpty()){
            // The ZooKeeper connection opened above is closed on every failure path before
            // throwing, because no object is returned that a caller could close.
            zkUtil.close();
            throw new QbusException("topics is empty");
        }
        
        // Every topic is checked before any broker lookup, and the first unregistered topic aborts
        // the whole construction.
        for(String topic : topics){
            if(!checkTopic(topic)){
                String message = "Host  " + hostname + "is not registered for topic " + topic;
                zkUtil.close();
                throw new QbusException(message); 
            }
        }
        
        brokerList = zkUtil.getBrokerList(QbusConstants.BROKER_PATH);
        
        // This overwrites any bootstrap.servers value read from the file.
        props.setProperty("bootstrap.servers", brokerList);
        
        kfkConsumer = new KafkaConsumer<K,V>(props);
        
        if(listener != null)
            kfkConsumer.subscribe(topics, listener);
        else
            kfkConsumer.subscribe(topics);
        
        //开启消费客户端拓扑
        //online path for consumer 
        //      /welsalia/client/online/consumer /${topic} /${consumer_group} /${consumer_name}
        for(String topic : topics){
            // If the file has no group.id, getProperty returns null and string concatenation in
            // registerClient makes the path segment the text "null".
            QbusUtil.registerClient(zkUtil, topic, props.getProperty("group.id"), true);
        }
    }
    
        
    public KafkaConsumer<K, V> getConsumer(){
        return this.kfkConsumer;
    }
    
    //check if register
    boolean checkTopic(String topic){
        // For example, topic t on host h checks /welsalia/client/register/t/consumer/h.
        String path = QbusConstants.REGISTER_PATH
            + "/"
            + topic
            + "/consumer"
            + "/"
            + hostname;

        return zkUtil.existPath(path);
    }
    
}
