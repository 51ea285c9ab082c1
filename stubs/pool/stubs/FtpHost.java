/*
 * Stand-in for the FTP host (the user's computer that receives tracks): Apache FtpServer, a
 * served package, on 127.0.0.1:10889, accepting the user name and password TransferFile gives,
 * exactly as written, and storing what it receives in the folder the run chooses.
 * Run alone: java stubs.FtpHost FOLDER.
 */
package stubs;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class FtpHost {
	public static final int PORT = 10889;
	public static final String USERNAME = "<FTP_USERNAME>";
	public static final String PASSWORD = "<FTP_PASSWORD>";

	private final FtpServer server;
	private final FtpServerFactory serverFactory = new FtpServerFactory();
	private final BaseUser user = new BaseUser();
	public final File folder;

	public FtpHost(File folder) throws FtpException {
		this.folder = folder;
		folder.mkdirs();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(PORT);
		serverFactory.addListener("default", listenerFactory.createListener());
		user.setName(USERNAME);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(folder.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		serverFactory.getUserManager().save(user);
		server = serverFactory.createServer();
		server.start();
	}

	/** Gives the user these rights in place of writing alone: none refuses files, a rate slows them. */
	public void grant(Authority... authorities) throws FtpException {
		user.setAuthorities(Arrays.asList(authorities));
		serverFactory.getUserManager().save(user);
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws FtpException {
		FtpHost host = new FtpHost(new File(args.length > 0 ? args[0] : "target/ftp-host"));
		System.out.println("FTP host stand-in on 127.0.0.1:" + PORT + ", storing in " + host.folder.getAbsolutePath());
	}
}
