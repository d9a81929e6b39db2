/*
 * Copies every byte read from the socket into the file named by the constructor until the peer
 * ends the stream, and is meant to run on its own thread. Each step only prints its exception and
 * goes on to the next.
 */
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class file_receive implements Runnable 
{

	Socket sock;
	String name;
	public file_receive(Socket s, String n)
	{
		sock = s;
		name = n;
		
	}
	  public void run() 
	  {
		  
			InputStream is = null;
			FileOutputStream fos = null;
			
			   try {
				is = sock.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			   try {
				fos = new FileOutputStream(name);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			   
			try {
				// The server closes the connection after the signature's last byte.
				is.transferTo(fos);
			} catch (IOException e) {
				e.printStackTrace();
			}
			   try {
				// Closing releases the file. The socket is left open for its owner.
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
	  }
	
	
	
}
