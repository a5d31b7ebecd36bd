package com.garrivik.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FtpService uploads a file to the FTP host (a real FTP server, Apache FtpServer, on this machine). */
@RunWith(RobolectricTestRunner.class)
public class FtpServiceTest {

	/**
	 * The password is a parameter so the refusal test can set one that the upload's login does not
	 * match.
	 */
	private FtpServer start(File home, String password) throws Exception {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(21);
		sf.addListener("default", lf.createListener());
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName("photos");
		u.setPassword(password);
		u.setHomeDirectory(home.getPath());
		// WritePermission lets the upload create folders and store files under home.
		u.setAuthorities(Collections.singletonList(new WritePermission()));
		um.save(u);
		sf.setUserManager(um);
		FtpServer server = sf.createServer();
		server.start();
		return server;
	}

	@Test
	public void uploadsIntoNewFolders() throws Exception {
		File home = Files.createTempDirectory("ftp").toFile();
		File local = File.createTempFile("voice", ".amr");
		Files.write(local.toPath(), new byte[] { 1, 2, 3, 4 });
		FtpServer server = start(home, "FTP_PASSWORD_PLACEHOLDER");
		try {
			// The temp home starts empty, so both levels of the remote folder must be created; the
			// result path joins folder and name.
			FtpResult r = FtpService.uploadFTP(local.getPath(), "/voice/2026", "a.amr");
			assertTrue(r.isSuccess());
			assertEquals("/voice/2026/a.amr", r.getPath());
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(new File(home, "voice/2026/a.amr").toPath()));
		} finally {
			// Stopped in finally so port 21 is released even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void refusedLoginGivesNull() throws Exception {
		File local = File.createTempFile("voice", ".amr");
		FtpServer server = start(Files.createTempDirectory("ftp").toFile(), "another password");
		try {
			assertNull(FtpService.uploadFTP(local.getPath(), "/voice", "b.amr"));
		} finally {
			server.stop();
		}
	}
}
