/*
 * Static helpers shared by the producer and consumer: host name and process id lookup, resolving a
 * cluster's ZooKeeper list through an HTTP config service, and recording a client as online in
 * ZooKeeper. getZkList asks each region in QCONF_CLUSTER_LIST in turn through getZkListFromQcon.
 * registerClient builds its node path from getHostname and getCurrentPid and creates the parent
 * nodes before the leaf.
 */
package welsalia;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class QbusUtil
{
	private String hostname;

	private String zkList;

	private String brokerList;

	public static String getHostname()
	{
		try
		{
			// Any Throwable is printed and turned into a null return, so callers that concatenate
			// the result get the text "null".
			InetAddress ia = InetAddress.getLocalHost();
			return ia.getHostName();

		} catch (Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}

	public static String getCurrentPid()
	{
		String pid = "";
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		// 格式"pid@hostname"
		String name = runtime.getName();
		// For example, a runtime name of "1234@host" yields "1234"; a name without '@' yields the
		// empty string.
		int index = name.indexOf("@");
		if (index != -1)
		{
			pid = name.substring(0, index);
		}

		return pid;
	}

	private static String getZkListFromQcon(String qbusCluster, String qconfCluster)
	{
		// The request posts the form fields func, key and idc. For cluster c the key is
		// /welsalia/zk_list/c, asked of the region named by qconfCluster.
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost httpost = new HttpPost(QbusConstants.QCONF_HTTP_URL);

		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("func", "getConf"));
		nvps.add(new BasicNameValuePair("key", QbusConstants.QCONF_QBUS_ZK_LIST_NODE_PATH
				+ "/" + qbusCluster));
		nvps.add(new BasicNameValuePair("idc", qconfCluster));

		try
		{
			httpost.setEntity(new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e)
		{
			// If encoding fails the entity stays unset and the request is still sent without a
			// form body.
			e.printStackTrace();
		}

		CloseableHttpResponse response = null;

		try
		{
			response = httpclient.execute(httpost);
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		String body = "";
		// request failed: report nothing so the caller tries the next cluster
		if (response == null)
		{
			// The finally block below only covers the response-reading path, so the client must be
			// closed here when no response was obtained.
			HttpClientUtils.closeQuietly(httpclient);
			return body;
		}

		HttpEntity entity = response.getEntity();
		try
		{
			body = EntityUtils.toString(entity);
		} catch (ParseException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			HttpClientUtils.closeQuietly(response);
			HttpClientUtils.closeQuietly(httpclient);
		}

		if (!body.isEmpty() && !body.equals("null"))
			body = body.substring(1, body.length() - 1);
		return body;
	}

	public static String getZkList(String cluster)
	{

		String zkList = "";

		// The loop stops at the trailing empty entry, which is never queried. The != test works
		// because both "" literals are the same interned string. It breaks at the first usable
		// answer; if no region answers, the last region's result is returned, which may be "" or
		// "null".
		for (int i = 0; "" != QbusConstants.QCONF_CLUSTER_LIST[i]; ++i)
		{
			zkList = getZkListFromQcon(cluster, QbusConstants.QCONF_CLUSTER_LIST[i]);
			if (!zkList.isEmpty() && !zkList.equals("null"))
			{
				break;
			}
		}

		return zkList;
	}

	/**
	 * register Client online path for consumer
	 * /welsalia/client/online/consumer/${topic}/${group}/${consumer_name}
	 * 
	 * register Client online path for producer
	 * /welsalia/client/online/producer/${topic}/${producer_name}
	 * 
	 * @param topic
	 * @param group
	 *            which isComsumer should not be null
	 * @param isConsumer
	 * @return true or false
	 */
	public static boolean registerClient(QbusZkUtil zkUtil, String topic, String group,
			boolean isConsumer)
	{
		String path;
		// Consumers and producers are recorded under separate roots.
		if (isConsumer)
		{
			path = QbusConstants.CONSUMER_CLIENT_ONLINE_PATH;
		} else
		{
			path = QbusConstants.PRODUCER_CLIENT_ONLINE_PATH;
		}

		// 创建持久节点
		if (!zkUtil.existPath(path))
		{
			zkUtil.createPersisPath(path, null);
		}

		// Each level is checked before it is created, so repeated registrations reuse existing
		// parents.
		path += "/" + topic;
		if (!zkUtil.existPath(path))
		{
			zkUtil.createPersisPath(path, null);
		}

		if (isConsumer)
		{
			// A null group becomes the segment "null" through string concatenation.
			path += "/" + group;
			if (!zkUtil.existPath(path))
			{
				zkUtil.createPersisPath(path, null);
			}
		}
		// 创建临时节点
		path += "/" + getHostname() + "_" + getCurrentPid();

		// For topic t, group g, host h and pid 42 the leaf is
		// /welsalia/client/online/consumer/t/g/h_42. registerPath is called on it first, and the
		// result of createEphPath is returned; both callers ignore that result.
		zkUtil.registerPath(path);
		// 如果client端已经存在，返回false
		return zkUtil.createEphPath(path, null);

	}

}
