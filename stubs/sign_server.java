// Stand-in for the signing server: signs each file it receives with a key pair and a
// self-signed certificate made at start, and returns a detached PKCS#7 (CMS, DER).
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Each connection is served on its own thread, which reads a destination byte, a four-byte size,
 * then name bytes until 300 ms pass without input. One connection signs at a time: while another
 * holds the lock it gets Busy and may send a new request; otherwise it gets Ready, sends size
 * bytes, receives Ready plus the signature, and is closed.
 */
public class sign_server {
	
	private static final int Ready = 2;
	private static final int Busy  = 3;
	
	// Um arquivo por vez
	private static final ReentrantLock signing = new ReentrantLock();
	private static ContentSigner signer;
	private static X509CertificateHolder cert;
	
	public static void main(String[] args) throws Exception
	{
		ServerSocket listen = new ServerSocket(Integer.parseInt(args[0]));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair keys = gen.generateKeyPair();
		signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
		X500Name self = new X500Name("CN=sign_server");
		Date now = new Date();
		cert = new JcaX509v3CertificateBuilder(self, BigInteger.valueOf(now.getTime()), now,
				new Date(now.getTime() + 365L * 24 * 3600 * 1000), self, keys.getPublic()).build(signer);
		System.out.printf("Aguardando conexões na porta %s\n", args[0]);
		while (true)
		{
			Socket sock = listen.accept();
			new Thread(() -> serve(sock)).start();
		}
	}
	
	private static void serve(Socket sock)
	{
		try (sock)
		{
			DataInputStream is = new DataInputStream(sock.getInputStream());
			OutputStream os = sock.getOutputStream();
			int destination;
			while ((destination = is.read()) >= 0)
			{
				int size = is.readInt();
				// O nome não tem tamanho nem terminador: termina quando o cliente se cala
				ByteArrayOutputStream name = new ByteArrayOutputStream();
				sock.setSoTimeout(300);
				try
				{
					int b;
					while ((b = is.read()) >= 0)
						name.write(b);
				}
				catch (SocketTimeoutException e)
				{
				}
				sock.setSoTimeout(0);
				if (!signing.tryLock())
				{
					os.write(Busy);
					continue;
				}
				try
				{
					os.write(Ready);
					byte[] data = is.readNBytes(size);
					byte[] p7s = sign(data);
					os.write(Ready);
					os.write(p7s);
					System.out.printf("Arquivo %s assinado: %d bytes, destino %d\n", name, data.length, destination);
				}
				finally
				{
					signing.unlock();
				}
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static byte[] sign(byte[] data) throws Exception
	{
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
		gen.addCertificate(cert);
		return gen.generate(new CMSProcessableByteArray(data), false).getEncoded();
	}
}
