/* Stand-in for the maker's download server: a static file server on 127.0.0.1 (Jetty 9.4).
 *   /files/2640      -> DIR/02E5.prc (AppConfig.downloadUrl's path)
 *   /files/2641      -> DIR/02E6.prc (AppConfig.updateUrl's path)
 *   /NAME            -> DIR/NAME (any other file of the directory)
 *   /redirect/ID     -> 302 to http://HOST:PORT/files/ID (absolute Location)
 * Range requests are answered with 206 (Jetty's ResourceService).
 * Usage: FileServer <port> <directory>   (prints "listening on PORT" when ready; port 0 = any free) */
package lib.dict.tools;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.Resource;

public final class FileServer {
    private final Server server;
    private final int port;

    private FileServer(Server server, int port) {
        this.server = server;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: FileServer <port> <directory>");
            System.exit(2);
        }
        FileServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on " + s.getPort());
        System.out.flush();
        s.server.join();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) serving dir. */
    public static FileServer start(int port, final File dir) throws Exception {
        if (!dir.isDirectory()) {
            throw new IOException("not a directory: " + dir);
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        AbstractHandler redirect = new AbstractHandler() {
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp)
                    throws IOException {
                if (target.startsWith("/redirect/")) {
                    String host = req.getHeader("Host");
                    if (host == null) {
                        host = req.getLocalAddr() + ":" + req.getLocalPort();
                    }
                    resp.setStatus(302);
                    resp.setHeader("Location", "http://" + host + "/files/" + target.substring(10));
                    resp.setContentLength(0);
                    base.setHandled(true);
                }
            }
        };
        ResourceHandler files = new ResourceHandler() {
            public Resource getResource(String path) {
                String name;
                if ("/files/2640".equals(path)) {
                    name = "02E5.prc";
                } else if ("/files/2641".equals(path)) {
                    name = "02E6.prc";
                } else if (path.lastIndexOf('/') == 0 && path.length() > 1) {
                    name = path.substring(1);
                } else {
                    return null;
                }
                File f = new File(dir, name);
                return f.isFile() ? Resource.newResource(f) : null;
            }
        };
        files.setAcceptRanges(true);
        files.setDirectoriesListed(false);
        files.setEtags(false);
        HandlerList handlers = new HandlerList();
        handlers.addHandler(redirect);
        handlers.addHandler(files);
        server.setHandler(handlers);
        server.start();
        return new FileServer(server, connector.getLocalPort());
    }

    public int getPort() {
        return port;
    }

    public void stop() throws Exception {
        server.stop();
    }
}
