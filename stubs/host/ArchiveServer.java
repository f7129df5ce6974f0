/*
 * Stand-in for the archive server's servlet CUF.StoreDocumentBytes.customServlet, on the JDK's
 * HTTP server, bound to this machine. Arguments: the port, the archive folder, whose subfolders
 * are the document classes. Each PDF posted is stored in its class's folder as <id>.pdf, with the
 * request's parameters beside it in <id>.properties; the answer is the new id, numbered within the
 * archive, or -1 where the class is not in the archive or nothing was sent.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;

public class ArchiveServer implements HttpHandler
{
	private final File archive;

	private ArchiveServer(File archive)
	{
		this.archive = archive;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("archive " + new File(args[1]).getAbsolutePath() + " at http://localhost:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, File archive) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/CUF.StoreDocumentBytes.customServlet", new ArchiveServer(archive));
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		Properties parameters = new Properties();
		String query = exchange.getRequestURI().getRawQuery();
		for(String parameter : (query == null ? "" : query).split("&"))
		{
			String[] pair = parameter.split("=", 2);
			parameters.setProperty(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[8192];
		for(int n; (n = in.read(buffer)) > 0; )
		{
			body.write(buffer, 0, n);
		}
		String docClassName = parameters.getProperty("docClassName", "");
		File documentClass = new File(archive, docClassName);
		String answer = "-1";
		if(body.size() > 0 && !docClassName.isEmpty() && documentClass.isDirectory())
		{
			int id = 1;
			for(File folder : archive.listFiles())
			{
				String[] documents = folder.list((dir, name) -> name.endsWith(".pdf"));
				id += documents == null ? 0 : documents.length;
			}
			answer = String.valueOf(id);
			FileOutputStream pdf = new FileOutputStream(new File(documentClass, id + ".pdf"));
			body.writeTo(pdf);
			pdf.close();
			FileOutputStream properties = new FileOutputStream(new File(documentClass, id + ".properties"));
			parameters.store(properties, null);
			properties.close();
		}
		System.out.println(exchange.getRequestMethod() + " " + parameters + " (" + body.size() + " bytes): " + answer);
		byte[] bytes = (answer + "\n").getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
