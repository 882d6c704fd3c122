/*
 * Stand-in for the tizi tuner box (a device, not rebuilt): its HTTP API /tvnb, its Bonjour
 * advertisement as _tizi._tcp.local., and the broadcast its tuner receives, read from a data file
 * in the format of stubs/README.md. It serves the app and the native pipeline stand-in.
 *
 * Run on its own: java -cp target/test-classes:<jmdns jar> standin.TiziBox [name [address [port [file]]]]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class TiziBox
{
	public static final String SERVICE_TYPE = "_tizi._tcp.local.";
	private static final int DEFAULT_AUTOSHUTDOWN = 9999;

	private final String name_;
	private final String address_;
	private final int port_;
	private final String broadcastFile_;
	private final Set<String> sessions_ = new HashSet<String>();
	private int autoshutdownTimeout_ = DEFAULT_AUTOSHUTDOWN;
	private HttpServer server_;
	private JmDNS jmdns_;

	public TiziBox(String name, String address, int port, String broadcastFile)
	{
		name_ = name;
		address_ = address;
		port_ = port;
		broadcastFile_ = broadcastFile;
	}

	public static void main(String[] args) throws Exception
	{
		final TiziBox box = new TiziBox(args.length > 0 ? args[0] : "tizi box",
				args.length > 1 ? args[1] : "127.0.0.1",
				args.length > 2 ? Integer.parseInt(args[2]) : 9931,
				args.length > 3 ? args[3] : "stubs/sample.eqtvdump.bundle");
		box.start(true);
		System.out.println("tizi box stand-in '" + box.name_ + "' on " + box.address_ + ":" + box.port_);
		Runtime.getRuntime().addShutdownHook(new Thread(box::stop));
		Thread.currentThread().join();
	}

	/** Serves /tvnb; with bonjour, also advertises the box on its own address. */
	public void start(boolean bonjour) throws IOException
	{
		server_ = HttpServer.create(new InetSocketAddress(address_, port_), 0);
		server_.createContext("/tvnb", this::handle);
		server_.start();
		if (bonjour)
		{
			jmdns_ = JmDNS.create(InetAddress.getByName(address_), name_);
			jmdns_.registerService(ServiceInfo.create(SERVICE_TYPE, name_, port_, "tizi tuner box"));
		}
	}

	public void stop()
	{
		if (jmdns_ != null)
		{
			jmdns_.unregisterAllServices();
			try
			{
				jmdns_.close();
			}
			catch (IOException e)
			{
			}
			jmdns_ = null;
		}
		if (server_ != null)
		{
			server_.stop(0);
			server_ = null;
		}
	}

	public synchronized int getAutoshutdownTimeout()
	{
		return autoshutdownTimeout_;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		// Origin-form and absolute-form request lines both give the query here.
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}

		String op = query.get("op");
		String result = null;
		String body = "";
		if ("handshake".equals(op))
		{
			result = "session" + (sessions_.size() + 1) + "-" + Long.toHexString(System.nanoTime());
			sessions_.add(result);
		}
		else if (sessions_.contains(query.get("sessionid")))
		{
			if ("status".equals(op))
				result = status(query.get("type"));
			else if ("getparam".equals(op) && "infra_switch_mode".equals(query.get("name")))
				result = "0";
			else if ("getparam".equals(op) && "autoshutdown_timeout".equals(query.get("name")))
				result = Integer.toString(autoshutdownTimeout_);
			else if ("setparam".equals(op) && "autoshutdown_timeout".equals(query.get("name")))
			{
				autoshutdownTimeout_ = Integer.parseInt(query.get("value"));
				result = "0";
			}
			else if ("sys_admin".equals(op) && "factory_reset".equals(query.get("cmd")))
			{
				autoshutdownTimeout_ = DEFAULT_AUTOSHUTDOWN;
				result = "0";
			}
			else if ("tune".equals(op))
			{
				body = tune(Integer.parseInt(query.get("frequency")));
				result = "0";
			}
		}

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (result != null)
			exchange.getResponseHeaders().set("X-1seg-Result", result);
		exchange.sendResponseHeaders(result != null ? 200 : 403, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
		exchange.close();
	}

	private String status(String type)
	{
		if ("firmware_version".equals(type))
			return "2.1.0";
		if ("device_id".equals(type))
			return String.format("TZ%08X", name_.hashCode());
		if ("battery".equals(type))
			return "80";
		if ("charge".equals(type))
			return "1";
		if ("signal_quality".equals(type))
			return "70";
		return null;
	}

	/** The stream time, the services on the frequency and their events. */
	private String tune(int frequency) throws IOException
	{
		List<String> lines = Files.readAllLines(Paths.get(broadcastFile_), StandardCharsets.UTF_8);
		Set<String> keys = new HashSet<String>();
		StringBuilder answer = new StringBuilder();
		for (String line : lines)
		{
			String[] fields = line.split("\\|");
			if (fields[0].equals("time")
					|| (fields[0].equals("service") && fields[1].equals(Integer.toString(frequency)) && keys.add(fields[7])))
				answer.append(line).append('\n');
		}
		for (String line : lines)
			if (line.startsWith("event|") && keys.contains(line.split("\\|")[1]))
				answer.append(line).append('\n');
		return answer.toString();
	}
}
