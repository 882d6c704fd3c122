/*
 * Stand-in for the tuning-log upload server (https://www.vendor.example/tizitlog.php), which can't
 * be had here. It accepts a POST of one tuning log as TiziTuningLog.encodeTuningLog lays it out,
 * keeps each good one as a file in its folder and answers 200; anything else gets 400.
 * Its key comes from a key store made by keytool at build time (target/upload.jks).
 *
 * Run on its own (as root, port 443): java -cp target/test-classes standin.UploadServer <folder> [key store]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.Adler32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UploadServer
{
	private final File folder_;
	private HttpsServer server_;
	private int received_;

	public UploadServer(File folder)
	{
		folder_ = folder;
	}

	public static void main(String[] args) throws Exception
	{
		new UploadServer(new File(args[0])).start(args.length > 1 ? args[1] : "target/upload.jks");
		System.out.println("upload stand-in on 127.0.0.1:443, keeping logs in " + args[0]);
		Thread.currentThread().join();
	}

	public void start(String keyStorePath) throws Exception
	{
		char[] password = "standin".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keyStorePath))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);

		server_ = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server_.setHttpsConfigurator(new HttpsConfigurator(context));
		server_.createContext("/tizitlog.php", this::handle);
		server_.start();
	}

	public void stop()
	{
		server_.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		byte[] body = exchange.getRequestBody().readAllBytes();
		boolean good = exchange.getRequestMethod().equals("POST") && isTuningLog(body);
		if (good)
		{
			synchronized (this)
			{
				Files.write(new File(folder_, (++received_) + ".tlog").toPath(), body);
			}
		}
		exchange.sendResponseHeaders(good ? 200 : 400, -1);
		exchange.close();
	}

	/** Version 1, the length field equal to the size, the Adler-32 taken with bytes 4-7 zeroed. */
	static boolean isTuningLog(byte[] log)
	{
		if (log.length < 8 || u16(log, 0) != 1 || u16(log, 2) != log.length)
			return false;
		long checksum = ((long) u16(log, 4) << 16) | u16(log, 6);
		byte[] zeroed = log.clone();
		for (int i = 4; i < 8; i++)
			zeroed[i] = 0;
		Adler32 adler = new Adler32();
		adler.update(zeroed);
		return adler.getValue() == checksum;
	}

	private static int u16(byte[] b, int offset)
	{
		return ((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff);
	}
}
