import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class main_client_Test {
	
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	
	private static int port;
	
	@BeforeClass
	public static void start_server() throws Exception
	{
		port = free_port();
		Thread server = new Thread(() -> {
			try
			{
				sign_server.main(new String[] {"" + port});
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// Daemon, so the endless accept loop does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();
		// Blocks until the listener is up. The probe sends nothing, so the server's first read
		// sees end of stream and its thread ends without taking the lock.
		connect().close();
	}
	
	private static int free_port() throws Exception
	{
		try (ServerSocket free = new ServerSocket(0))
		{
			return free.getLocalPort();
		}
	}
	
	// Retries until the server listens
	private static Socket connect() throws Exception
	{
		while (true)
		{
			try
			{
				return new Socket("localhost", port);
			}
			catch (ConnectException e)
			{
				Thread.sleep(100);
			}
		}
	}
	
	private File firmware(String name) throws Exception
	{
		byte[] data = new byte[5000];
		// The fixed seed makes every run sign the same 5000 bytes.
		new Random(1).nextBytes(data);
		File file = dir.newFile(name);
		Files.write(file.toPath(), data);
		return file;
	}
	
	private static void sign(File file, int destination)
	{
		main_client.main(new String[] {file.getPath(), "" + destination, "localhost", "" + port});
	}
	
	// The signature in <file>.P7S verifies, with the certificate inside it, over the file's bytes
	private static void assert_signed(File file) throws Exception
	{
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(Files.readAllBytes(file.toPath())),
				Files.readAllBytes(new File(file.getPath() + ".P7S").toPath()));
		// Only one signer is expected, so the first is taken, and its certificate is found by the
		// signer id.
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
	}
	
	@Test(timeout = 20000)
	public void signs_file() throws Exception
	{
		File file = firmware("app.bin");
		sign(file, 1);
		assert_signed(file);
	}
	
	// A missing file, an unknown host or a refused connection ends the client, with no signature
	@Test(timeout = 20000)
	public void stops_on_failed_step() throws Exception
	{
		File missing = new File(dir.getRoot(), "missing.bin");
		sign(missing, 1);
		File file = firmware("app.bin");
		// The reserved name host.invalid never resolves. The fresh free_port below has no
		// listener, so that connection is refused.
		main_client.main(new String[] {file.getPath(), "1", "host.invalid", "" + port});
		main_client.main(new String[] {file.getPath(), "1", "localhost", "" + free_port()});
		assertFalse(new File(missing.getPath() + ".P7S").exists());
		assertFalse(new File(file.getPath() + ".P7S").exists());
	}
	
	@Test(timeout = 20000)
	public void retries_while_busy() throws Exception
	{
		Socket other = connect();
		// Destination 0, then size 1 as a big-endian int, then the name "x". After 300 ms of
		// silence the server takes the lock and waits for the one data byte.
		other.getOutputStream().write(new byte[] {0, 0, 0, 0, 1, 'x'});
		// 2 is the server's ready reply, so the lock is now held by this upload.
		assertEquals(2, other.getInputStream().read());
		
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush, so the client's busy message reaches the buffer as soon as it is printed.
		System.setOut(new PrintStream(printed, true));
		try
		{
			File file = firmware("ram.bin");
			Thread client = new Thread(() -> sign(file, 0));
			client.start();
			while (!printed.toString().contains("Servidor ocupado"))
				Thread.sleep(100);
			// The other upload ends, and the server is free again
			other.getOutputStream().write('x');
			// Returns only once the server has sent the signature and closed, which happens after
			// it has released the lock.
			other.getInputStream().readAllBytes();
			client.join();
			assert_signed(file);
		}
		finally
		{
			// Restored in finally, so later tests print normally even when this one fails.
			System.setOut(stdout);
		}
	}
}
