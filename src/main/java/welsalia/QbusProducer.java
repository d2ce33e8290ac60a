/*
 * Builds a Kafka producer whose bootstrap servers come from ZooKeeper. The constructor loads the
 * properties file, resolves and connects to the cluster's ZooKeeper, and rejects an empty topic
 * list or any topic this host is not registered to produce to. It then records the host as an
 * online producer under each topic, and only afterwards reads the broker list and creates the
 * producer, which callers use through getProducer.
 */
package welsalia;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;

/*
 * init QbusProducer
 * validate topic
 * create producer online
 */
public class QbusProducer<K, V>
{
    private final KafkaProducer<K, V> kfkProducer;
    
    private String hostname;
    
    private String zkList;
    
    private String brokerList = null;
    
    private QbusZkUtil zkUtil;
  
    
    public QbusProducer(String cluster, String pathProperties, List<String> topics)
    {
    	Properties props = new Properties();
    	try (InputStream in = new FileInputStream(pathProperties)) {
    		props.load(in);
    	}catch (IOException e) {
    		// The error is only printed and construction goes on, so properties missing from an
    		// unread file are simply absent.
    		e.printStackTrace();
    	}
       
        this.hostname = QbusUtil.getHostname();
        // getHostname returns null when the lookup fails, and that null then appears as the text
        // "null" in the ZooKeeper paths built below.
        System.out.println(this.hostname);
        
        this.zkList = QbusUtil.getZkList(cluster);
        
        zkUtil = new QbusZkUtil(zkList, QbusConstants.ZK_SESSION_TIMEOUT);
        this.zkUtil.createConnection();
      
        //check param
        if(topics == null || topics.isEmpty()){
            // The ZooKeeper connection is closed on each failure path before throwing, since the
            // half-built producer is never handed to a caller.
            this.zkUtil.close();
            throw new QbusException("Topic is empty");
        }
        
        for(String topic : topics){
            if(!this.checkTopic(topic)){
                String message = "Host  " + this.hostname + " is not registered for topic " + topic;
                this.zkUtil.close();
                throw new QbusException(message); 
            }
        }
        
        //开启producer client 拓扑
        //online path for producer 
        //      /welsalia/client/online/producer/${topic}/${producer_name}
        for(String topic : topics){
            // The group argument is ignored when isConsumer is false, so an empty string is enough
            // here.
            QbusUtil.registerClient(this.zkUtil, topic, "", false);
        }
                
        // This runs after registration, unlike in the consumer, so the online nodes already exist
        // while the broker list is read and the producer is built.
        this.brokerList = this.zkUtil.getBrokerList(QbusConstants.BROKER_PATH);
        
        // This overwrites any bootstrap.servers from the properties file.
        props.setProperty("bootstrap.servers", this.brokerList);
        
        this.kfkProducer = new KafkaProducer<K,V>(props);
    }
    
        
    public KafkaProducer<K, V> getProducer(){
        return this.kfkProducer;
    }
    
    //check if register
    boolean checkTopic(String topic){
        // Registration node is /welsalia/client/register/<topic>/producer/<hostname>.
        String path = QbusConstants.REGISTER_PATH
            + "/"
            + topic
            + "/producer"
            + "/"
            + this.hostname;
        
        return this.zkUtil.existPath(path);
    }
    
}
