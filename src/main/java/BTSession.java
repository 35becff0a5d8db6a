import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

/**
 * Base for Bluetooth L2CAP sessions; run executes on its own thread from start.
 */
public abstract class BTSession implements Runnable 
{
  protected BluetoothProtocol listener = null; 	   
	
  protected L2CAPConnection connection;
  protected int      		 packetSize;
  protected boolean		     connected;
  protected int      		 mode;
     
  public int    receivedCount;
  public int    sentCount;
    
  /**
   * Static, so the latest session constructed sets the UUID and MTU for all.
   */
  public static String serviceUuid;
  public static int    mtu; 
     
  /**
  * Constructor
  * @param listener_in - Reference to the status listener (for updating status)
  * @param service_uuid_in - service UUID to be used as server name 
  * for the service.
  * @param packet_size_in - maximum packet size to be used
  */
  public BTSession (final BluetoothProtocol listener_in, final String service_uuid_in, final int packet_size_in)  
  {
    // Host must be non-null since status is reported through it.
    if (listener_in == null) throw new IllegalArgumentException();
    
    listener = listener_in;
    
    connected = false;
    connection = null;
    packetSize = 0;
    serviceUuid = service_uuid_in; 
    mtu = packet_size_in;
    receivedCount = 0;
    sentCount = 0;
  }

  public final void start()
  {
    // The previous session is closed first so the new thread starts from mode 0.
    disconnect();
    new Thread(this).start();
  }
  
  public abstract void run();
     
  public abstract void disconnect();  
  
  public abstract boolean isServer();
		
  /**
  * Sending function
  * @param data_in - data to be written/sent
  */
     
  public final void send(final byte[] data_in) 
  {
      try 
      {
        // Sends only in mode 4; otherwise the data is dropped silently.
        if (data_in != null && connected && connection != null) 
        {
	  connection.send(data_in);
	  sentCount++;
        }
      } 
      catch (Exception e) 
      {
        new StringBuffer().append("Error in Toolbox_BTMultiplayer.sendPaket(): ").append(e).toString();
	disconnect();
      }
   }
     
  public final boolean isReady() 
  {
    if (connection == null) return false;
      
      try 
      {
        return connection.ready();
      } 
      catch (IOException e) 
      {
        new StringBuffer().append("Error in Toolbox_BTMultiplayer.ready(): ").append(e).toString();
	 disconnect();
        return false;
      }
   }
   
  public final byte[] receive() 
  {
    if (connection == null)  return null;
      
      try 
      {
        // The buffer is sized by the received MTU and zero before a connection.
        byte[] data = new byte[packetSize];
        connection.receive(data);
        receivedCount++;
	return data;
      } 
      catch (Exception e) 
      {
        new StringBuffer().append("Error in Toolbox_BTMultiplayer.receive(): ").append(e).toString();
	  // Any error ends the session and returns null.
	  disconnect();
        return null;
      }
   }
     
   protected final void setMode(final int mode_in) 
   {
      if (mode_in != mode) 
      {
        mode = mode_in;
	new StringBuffer().append("BT.setMode =  ").append(mode).toString();
	// connected follows mode: true only in mode 4.
	if (mode_in == 4) connected = true;
        else connected = false;
      }
   }
    
}
