/*
 * A command-line client connects to a server and, in a loop, sends a one-byte destination code,
 * the file size as four bytes and the file name, then reads one reply byte. If the reply equals
 * Ready, it streams the file through file_send on the same socket and reads a second byte. A
 * second Ready hands the socket to file_receive and ends the loop. Any other reply waits one
 * second and resends the whole header. Both helpers run on this thread through run(), sharing the
 * socket with the streams opened here.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class main_client {
	
	private final int Request    = 1;
	private static final int Ready = 2;// Codigo que indica que esta pronto pra receber o arquivo
	private final int Busy       = 3;
	
	/**
	 * The most significant byte goes first, so 1000 (0x000003E8) becomes {0, 0, 3, -24}.
	 */
	public static final byte[] intToByteArray(int value) {
	    return new byte[] {
	            (byte)(value >>> 24),
	            (byte)(value >>> 16),
	            (byte)(value >>> 8),
	            (byte)value};
	}
		
	
	public static void main(String[] args) 
	{
		
		
		
		
		Socket Sock = null;
		InetAddress Server = null;
		OutputStream os = null;
		InputStream is = null;
		int ServerAns = 0;
		
		// The four arguments are positional: file path, destination code, host, port.
		String file_out = args[0];
		String destination = args[1];
		String server = args[2];
		String port = args[3];
		
		// abre endereço do servidor
    	 try 
    	 {
			Server = InetAddress.getByName(server);
			System.out.printf("Obtendo endereço da internet\n");
         }  
    	 catch (UnknownHostException e) 
    	 {
			System.out.print(server);
			System.out.printf("Endereço Inválido\n");
			return;
         }  
			
			
			//abre porta
			int ServerPort = Integer.parseInt(port);
			
			// abre conexão
			try 
			{
				Sock = new Socket(Server, ServerPort);
				System.out.printf("Abrindo Conexão ao endereço %s:%d\n",server,ServerPort);
			}
			catch (IOException e)
			{
				System.out.printf("Conexão Recusada\n");
				return;
			}
			
			// cria um gerenciador de envio e um gerenciador de recepção
			file_send out = new file_send(Sock, file_out);
			// Both helpers share Sock; the received file's name is the input path with ".P7S"
			// appended.
			file_receive p7s = new file_receive(Sock, file_out + ".P7S");
			
			
			try 
			{
				os = Sock.getOutputStream();
				System.out.printf("Abrindo Stream de Envio\n");
			} 
			catch (IOException e)
			{
				System.out.printf("Erro na Abertura de Stream de Envio\n");
			}
			
			try 
			{
				is = Sock.getInputStream();
				System.out.printf("Abrindo Stream de Recepção\n");
			} 
			catch (IOException e) 
			{
				System.out.printf("Erro na Abertura de Stream de Recepção\n");
			}
			
			while(true)
			{
				
				
				// enviando se vai ser assinado na flash ou na ram
				try 
				{
					// write(int) sends only the low 8 bits, so the destination code must fit in
					// one byte; 258 would arrive as 2.
					os.write(Integer.parseInt(destination));
					System.out.printf("Enviando se a assinatura vai ser na Flash ou na RAM\n");
				}
				catch (IOException e) 
				{
					System.out.printf("Parâmetro Inválido\n");
					return;
				}
				
				// enviando o tamanho do arquivo
				File file = new File(file_out);
				
				try
				{
					// The length is read again on each pass, so a file that changes between
					// retries sends its new size.
					int filesize = (int) file.length();
					byte[] size = intToByteArray(filesize);
					os.write(size);
					System.out.printf("Enviando o tamanho do arquivo %d\n",filesize);
				} 
				catch (IOException e1)
				{
					e1.printStackTrace();
					return;
				}
				
				//enviando o nome do arquivo
				String filename = file.getName();
				
				try 
				{
					// Only the name's bytes are written, in the platform default charset, with no
					// length or terminator after them.
					os.write(filename.getBytes());
					System.out.printf("Enviando o nome do arquivo\n");
				} 
				catch (IOException e)
				{
					System.out.printf("Parâmetro Inválido\n");
					return;
				}
				
				try 
				{
					// At end of stream read() returns -1, which never equals Ready, so the loop
					// falls into the busy branch.
					ServerAns = is.read();
					System.out.printf("Aguardando resposta do servidor\n");
				}
				catch (IOException e) 
				{
					System.out.printf("Falha de conexão\n");
				}
				
				if (ServerAns == Ready)
				{
					System.out.printf("Enviando executável\n");
					// The call runs directly on this thread, so the whole file is written before
					// the next reply is read.
					out.run();
					
					try 
					{
						ServerAns = is.read();
						System.out.printf("Aguardando resposta do servidor\n");
					}
					catch (IOException e) 
					{
						System.out.printf("Falha de conexão\n");
						// Setting -1 forces the failure branch.
						ServerAns = -1;
					}
					
					if (ServerAns == Ready)
					{
						System.out.printf("Assinatura bem sucedida\n");
						System.out.printf("Recebendo assinatura\n");
						// Only this break ends the loop; the earlier returns end the program
						// instead.
						p7s.run();
						break;
					}
					else
					{
						System.out.printf("Falha na assinatura, tentando novamente\n");
					}	
				}
				else
				{
					System.out.printf("Servidor ocupado, tentando novamente\n");
				}
				
				try 
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			
		
			
			
			
		 
	}

}
