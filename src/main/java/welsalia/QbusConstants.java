package welsalia;

public class QbusConstants
{
    public final static String REGISTER_PATH = "/welsalia/client/register";
    
    //broker path for zk
    public final static String BROKER_PATH = "/brokers/ids";
    
    //client online path for consumer
    public final static String CONSUMER_CLIENT_ONLINE_PATH = "/welsalia/client/online/consumer";
    
    //client online path for producer
    public final static String PRODUCER_CLIENT_ONLINE_PATH = "/welsalia/client/online/producer";
           
    //timeout
    public final static int    ZK_SESSION_TIMEOUT = 1000 * 1000;
    
    //qconf http url, set by the system property qbus.qconf.url
    public final static String QCONF_HTTP_URL = System.getProperty("qbus.qconf.url", "http://qconf-conf.example:8360/qconf-http/QconfHttp.php");
    /**
     * The key sent to qconf is this path plus "/" and the qbus cluster name.
     */
    public final static String QCONF_QBUS_ZK_LIST_NODE_PATH = "/welsalia/zk_list";
    /**
     * Lookup order for getZkList; the trailing empty string ends that loop and must stay last.
     */
    public final static String[] QCONF_CLUSTER_LIST={"bjdt","zzbc","shjc","gzst","corp", ""};

}
