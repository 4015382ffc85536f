package max;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

import util.Logger;

/**
 * TCP server listening on the port specified by properties.
 * 
 *  Once a client is accepted, the messages read from it are passed to
 *  class {@link MaxProxyBody} and to class {@link MaxProxyKeyFrame}.
 */
public class MaxTCPConnection extends Thread {

	MaxProxyBody mpb = null;
	MaxProxyKeyFrame mpkf = null;
	static final int MAX_BUFFER = 100024;
	InputStream instr = null;
	OutputStream outstr = null;
    String adr;

	
    String port;

    ServerSocket serversocket = null;
    Socket socket = null;

	boolean threadloop = true;
	byte[] buff = new byte[MAX_BUFFER];

    
   /**
    * Starts the TCP server on the port specified by properties and starts this thread.
    */
    public void TCPConnectionStart()
	{
  	    threadloop = true;
		try {
	    	serversocket = new ServerSocket(Integer.parseInt(port),1);
	    	}
	    catch (Exception e)
	    { System.err.println(decodeString("")+e);}

		start();
	}


	/**
	 * Close all connections
	 */
	public void TCPConnectionClean()
	{
		Logger.log(decodeString(""));
		threadloop =false;
	    CloseServerSocket();		
		try
		{
		join();
		}
		catch(InterruptedException e)
		{
			 System.err.println( decodeString("") +e);
		}
	}
	
	
	/**
	 * Close server and client sockets.
	 */
	synchronized void CloseServerSocket()
	{

		try
		{
			if (serversocket != null){
				System.err.println( decodeString(""));
	  	     	serversocket.close(); 
	    		serversocket = null;}
			if (socket != null){
				socket.close();
				socket = null;}
	    }
	    catch(Exception e)
	    {System.err.println( e + decodeString(""));}
   	    System.err.println( decodeString(""));
	}

	/**
	 * Accepts clients and passes the messages read from them to {@link MaxProxyBody}
	 * and/or {@link MaxProxyKeyFrame}.
	 */
	public void run()
	{
    
		int n;
		String msgStr;	
    	Logger.log( decodeString(""));
		boolean opened = true;
		while(threadloop){
			Logger.log( decodeString(""));
	        	try {     
		      		socket = serversocket.accept();
	                      
			      if (socket != null)
			       {
					 outstr = socket.getOutputStream();
			         instr = socket.getInputStream();
			         opened = true;
			       }
			      else
			      {
			      opened = false;
			      outstr = null;
			      instr = null;
				  }
	      	}
	      	
	      	catch (SocketException e)
	      	{
	      		outstr = null;
	      		instr = null;
	      		opened = false;
	      		break;
	      	}
	      	catch (Exception e)
	      	{
	      		System.err.println(decodeString("")+e);
	      		outstr = null;
	      		instr = null;
	      		opened = false;
	      		break;
	      	}
	      	Logger.log(decodeString(""));
	      	while(threadloop && opened)
	      	{
	        	//Loop reads messages from the client
	      		try{//receive a message
	        		opened = false;
		    		buff[0] = 0;
		    		buff[1] = 0;
		    		buff[2] = 0;
		    		buff[3] = 0;
					n = instr.read(buff);
					if (n >= 0)
					{
						opened = true;
						msgStr = new String(buff, 0, n);
				        Logger.log((decodeString("")+n+"" + msgStr));
				        Logger.log((decodeString("")+n+"" + msgStr));
			        
				        if(mpb==null)
				        	System.err.println(decodeString(""));
				        else
			        		mpb.recvMessage(msgStr);
			
				        if(mpkf==null)
				        	System.err.println(decodeString(""));
				        else
			        		mpkf.recvMessage(msgStr);
					}
	
	      		}catch (Exception e){
	       				System.err.println( decodeString(""));
	       				opened = false;
	      				};
	      	}// end while
	      	try{
	      		System.err.println( decodeString(""));
	      		if (instr!=null){
	      			instr.close();
	        		instr = null;
	      		}
				if (outstr!=null){
					outstr.close();
	    			outstr = null;
				}
	      	}catch (Exception e){
	      		System.err.println( decodeString("")+e);
	      		break;
	      	}
		}// end while
      	
      	//Close all streams and terminates.
	    try{
      		if (instr!=null){
      			instr.close();
        		instr = null;
      		}
			if (outstr!=null){
				outstr.close();
    			outstr = null;
			}
      	}catch (Exception e){
      		System.err.println( decodeString("")+e);
      	}
      		
    
	    Logger.log( decodeString(""));
	}


	//CONSTRUCTOR
	
	public MaxTCPConnection()
	{
		// Read TCP connection constants from property file
		Logger.log( decodeString(""));
		try
		{
			Hashtable<String,String> h = (Hashtable<String, String>) FileProperties.getProperties(decodeString(""));
			adr = h.get( decodeString(""));
			port = h.get( decodeString(""));
	
		}
		catch (FilePropertiesException e)
		{
			Logger.log( decodeString(""));
			adr = decodeString("");
			port = decodeString("");
		}
		
		TCPConnectionStart();
	}
	
	public void MaxTCPConnectionClean()
    {
		TCPConnectionClean();
	}
	
	/**
     * Set the new proxy of {@link MaxProxyBody}.
     * @param mpb the new proxy of MaxProxyBody
     */
    public void SetData(MaxProxyBody mpb)
	{
	    Logger.log( decodeString(""));
		this.mpb= mpb;
	}  
	
    /**
     * Set the new proxy of  {@link MaxProxyKeyFrame}.
     * @param mpkf the new proxy of  MaxProxyKeyFrame
     */
	public void SetData(MaxProxyKeyFrame mpkf)
	{
		Logger.log( decodeString(""));
		this.mpkf= mpkf;
	}

    // Decodes an obfuscated string by XOR with a repeating 5-value key
    private static String decodeString( String source )
    {
    	char[] charArray = source.toCharArray();
    	for ( int i = 0; i < charArray.length; i++ )
    	{
    		int key;
    		switch ( i % 5 )
    		{
    			case 0: key = 46; break;
    			case 1: key = 114; break;
    			case 2: key = 76; break;
    			case 3: key = 92; break;
    			default: key = 79; break;
    		}
    		charArray[i] = (char) (charArray[i] ^ key);
    	}
    	return new String(charArray);
    }

	}
