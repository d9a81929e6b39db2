/*
 * Sends the whole contents of a named file over an already connected socket. The file is read into
 * one byte array sized from its length, then written to the socket in a single call and flushed.
 * If the file cannot be opened, the socket is closed and nothing is sent. On success the socket
 * stays open, so the caller can keep reading replies on it.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class file_send implements Runnable 
{

	Socket sock;
	String name;
	public file_send(Socket s, String n)
	{
		sock = s;
		name = n;
		
	}
	  public void run() 
	  {
		  
			BufferedInputStream bis = null;
			OutputStream os = null;		
			File send_file = new File(name);
			
			// The buffer is sized from the file's length at this moment, so a missing or empty
			// file gives a zero-length array.
			byte[] mybytearray  = new byte[(int) send_file.length()];
			
			   try {
				bis = new BufferedInputStream(new FileInputStream(send_file));	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Closing the socket ends the exchange, so no side waits for a file that never comes.
				try {
					sock.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return;
			}
			   try {
				bis.read(mybytearray,0,mybytearray.length);
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			   try {
				os = sock.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
			   
			try {
				os.write(mybytearray,0,mybytearray.length);
				// After the flush, the caller can wait for the peer's reply on the same
				// connection.
				os.flush();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			
	  }
	
	
	
}
