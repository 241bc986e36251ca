/*
 * Implements a UDP client for a camera server: it logs in, asks for status and settings, sends
 * camera commands and joins fragmented image frames. Every request is written as fixed ASCII
 * decimal fields into the shared send_byte buffer by intToByte and sent through outgoing, which
 * wraps that buffer. Connecting must succeed first, because it creates peersocket, outgoing and
 * incoming, which every other method uses. Each reply carries the stream number in bytes 0-1 and,
 * except for image packets, a four-digit code in bytes 2-5. Replies for other streams are skipped,
 * and every failure is reported as a negative code in errorNo.
 */
package cam;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class LoadImageData{
	/**
	 * Reply codes that make Connecting fail, with errorNo set to -303, -105 and -305 in turn.
	 */
	private final int AUTH_OK_NO_CAMERA   =  104;
	private final int AUTH_OK_NOT_PERMIT  =  105;
	private final int SERVER_FULL         =  103;

	/**
	 * Login request code, written into bytes 2-5 of the 72-byte message that Connecting sends.
	 */
	private final int REQ_FIRST_IN        = 4321;
	private final int SVR_CHECK_ID_OK     = 201;
	private final int SVR_CHECK_ID_FAIL   = 203;

	/**
	 * Status request; its reply code is 5101, which requestOtherInfo checks against the literal
	 * value.
	 */
	private final int REQ_STATUS_INFO	  = 5102;
  private final int REQ_IMAGE_DATA      = 3002;

  private final int SET_IMAGE_CONFIG    = 5004;
  private final int SET_CAM_MOVE	= 5005;
  private final int SET_FREE_SIZE	= 5006;

  private final int REQ_IMAGE_CONFIG 	= 5002;
  /**
   * Reply code that requestM_V expects for a REQ_IMAGE_CONFIG request.
   */
  private final int SVR_RESPOND_CONFIG = 5001;

//************** Disconnect **********************
	private final int REQ_DISCONNECT 	= 11;
	private boolean isDebug = true;
	private URL connect_url = null;
	/**
	 * Created by Connecting and set to null again by conntool_setnull after each close.
	 */
	private DatagramSocket peersocket=null;
 	/**
 	 * outgoing sends from send_byte, so each method's intToByte writes change what the next send
 	 * carries; only setLength decides how many bytes go out.
 	 */
 	private DatagramPacket outgoing=null, incoming=null;
	private int image_transfer_port;
  /**
   * Holds the most recently joined frame; nothing clears it between frames, so bytes past rcv_size
   * keep older data.
   */
  public byte [] image_byte = null;
  public byte [] send_byte = null;
	public byte [] rcv_byte = null;
  /**
   * Per-packet receive slots used by LoadCamImageData. Slot i keeps the i-th packet to arrive,
   * which is copied into image_byte at the offset that the packet carries.
   */
  public byte [] [] tmp_byte = null;
	/**
	 * Byte count of the last frame, as given by its header packet; it is buff_size until a header
	 * arrives.
	 */
	public int rcv_size;
	/**
	 * Code of the most recent failure; every assignment in this class is negative, and none resets
	 * it on success.
	 */
	public int errorNo=1;
	/**
	 * Largest accepted frame, in bytes; it sizes image_byte and caps the size a header may
	 * announce.
	 */
	private final int buff_size = 100000;
	private String client_id;
	private String client_pwd;
  public int ca_cfg;
  public int g_online, g_autoscan,g_sizetype;
  public String g_location;
  public long g_datetime;
  private boolean run_jbuilder ;
  public String runjb_url;

  public int buff_count =0 ;
  public int [] buff_len ;

        public LoadImageData(URL connect_root_url,int image_port,
                             String user_id,String  user_session,String j_peer)
        {
          image_transfer_port =image_port;
          client_id = user_id;
          client_pwd = user_session;
          connect_url= connect_root_url;
          image_byte = new byte [buff_size];
          send_byte = new byte [80];
          rcv_byte = new byte [1500];
					
          // Slots of up to 1500 bytes each, enough for a frame of buff_size sent in full packets,
          // which carry 1492 image bytes each. A frame that needs more packets than this fails.
          buff_count =buff_size/1492+1;
          // With buff_size 100000 this is 100000/1492+1 = 68 slots.
          tmp_byte = new byte [buff_count][1500];
          buff_len = new int[buff_count];
          ca_cfg = 0;
          run_jbuilder = false;
          // j_peer must not be null; a non-empty value makes Connecting resolve it in place of the
          // URL's host.
          if( j_peer.length() != 0 ){
              run_jbuilder = true;
              runjb_url = j_peer;
          }
        }

	/**
	 * Needs Connecting to have succeeded first, since outgoing and peersocket are used here.
	 * Returns true only on SVR_CHECK_ID_OK; a timeout also closes the socket, while a refusal
	 * leaves it open.
	 */
	public boolean CheckId(int mv_no, int sec_no){
		int rcv=0;  byte[] rbyte = new byte[16];
		try{
			// Bytes 0-1 get sec_no and bytes 6-7 get mv_no; bytes 2-5 are not written here, so
			// they keep whatever the previous request left.
			intToByte(sec_no, 2, 2);
			intToByte(mv_no, 8, 2);
			// getBytes uses the platform charset, and the copy loop counts the encoded bytes.
			rbyte = client_id.getBytes();
			int i=0;
			for (i=0; i< rbyte.length;i++)
				send_byte[i+8] = rbyte[i];
			send_byte[i+8]=0;
			// Only 24 bytes go out, so the id plus its zero terminator must fit in bytes 8-23,
			// which allows at most 15 bytes.
			outgoing.setLength(24);
  		peersocket.send(outgoing);
		}
		catch(IOException ioe){
			printLog("## checkid : IOException error");
			errorNo=-101;
			return false;
		}
		// Each receive has its own 3-second timeout, so a steady flow of packets for other streams
		// keeps this loop waiting.
		while(true){
    		incoming = new DatagramPacket(rcv_byte, rcv_byte.length);
    		if(! receive_data(3000)){
    			errorNo=-300;
	 			peersocket.disconnect();
				peersocket.close();
				conntool_setnull();
				return false;
    		}
			try{
	 			// Bytes that are not decimal digits throw NumberFormatException and end the call
	 			// with -220.
	 			rcv = Integer.parseInt(new String(incoming.getData(),0,2));
				if (rcv != sec_no)
					continue;
				rcv = Integer.parseInt(new String(incoming.getData(),2,4));
				if (rcv == SVR_CHECK_ID_FAIL){
					errorNo=-501;
					return false;
				}else if (rcv == SVR_CHECK_ID_OK)
					return true;
				else{
					errorNo=-106;
					return false;
				}

			}
			catch(NumberFormatException nfe){
				printLog("get string value format error");errorNo=-220;return false;
			}

		}
		}


	/**
	 * Resolves the server, opens a new socket and sends the login: bytes 0-1 sec_no, 2-5
	 * REQ_FIRST_IN, 6-7 mv_no, the id from byte 8 and the password from byte 40, each ended by a
	 * zero.
	 */
	public boolean Connecting(int mv_no, int sec_no){
 		int rcv=0;  byte[] rbyte = new byte[32];
		try	{
 			InetAddress inetaddr=null;
			if( run_jbuilder  )
        inetaddr =InetAddress.getByName(runjb_url );
               else
        inetaddr =InetAddress.getByName(connect_url.getHost());
			peersocket = new DatagramSocket();
               // The receive buffer is larger than buff_size, so a whole frame's packets can queue
               // while LoadCamImageData is still working.
               peersocket.setReceiveBufferSize(150000);
			outgoing = new DatagramPacket(send_byte, send_byte.length, inetaddr, image_transfer_port);
			incoming = new DatagramPacket(rcv_byte, rcv_byte.length);
		}
		catch(SocketException se){
			printLog("## connectto : SocketException error");
			errorNo=-300;
			conntool_setnull();
			return false;
		}
		catch(IOException ioe){
			printLog("## connectto | receive singal: IOException error");
			errorNo=-300;
			if (peersocket != null) {
				peersocket.disconnect();
				peersocket.close();
			}
			conntool_setnull();
			return false;
		}
		try	{
			intToByte(sec_no, 2, 2); 			//串流編號
			intToByte(REQ_FIRST_IN , 6, 4);
			intToByte(mv_no, 8, 2);
			rbyte = client_id.getBytes();
			int i=0;
			for (i=0; i< rbyte.length;i++)
				send_byte[i+8] = rbyte[i];
			send_byte[i+8]=0;
			rbyte = client_pwd.getBytes();
			for (i=0; i< client_pwd.length();i++){
				send_byte[i+40] = rbyte[i];
			}
			send_byte[i+40]=0;
			// 72 bytes are sent, so the password and its zero must fit in bytes 40-71, and the id
			// and its zero in bytes 8-39.
			outgoing.setLength(72);
			peersocket.send(outgoing);
     }
		catch(SocketException se){
			printLog("## connectto : SocketException error");
			errorNo=-300;
			peersocket.disconnect();
			peersocket.close();
			conntool_setnull();
			return false;
}
		catch(IOException ioe){
			printLog("## checkid : IOException error");
			errorNo=-300;
			peersocket.disconnect();
			peersocket.close();
			conntool_setnull();
			return false;
		}

         while(true){
           if(! receive_data(3000)){
   			errorNo=-300;
	 			peersocket.disconnect();
				peersocket.close();
				conntool_setnull();
				return false;
       		}
			try{
	 			rcv = Integer.parseInt(new String(incoming.getData(),0,2));
				if (rcv != sec_no) {
				    continue;
				}
				rcv = Integer.parseInt(new String(incoming.getData(),2,4));
				// Only these three codes fail; any other code for this stream counts as a
				// successful login.
				if (rcv == SERVER_FULL){ 	errorNo=-305; return false; 	}
				if (rcv == AUTH_OK_NO_CAMERA){  errorNo=-303; return false;   }
				if (rcv == AUTH_OK_NOT_PERMIT){   errorNo=-105; return false; }
				return true;
			}
			catch(NumberFormatException nfe){	printLog("## receive singal : NumberFormatException error"); errorNo=-220; return false;	}
		}
    	}

	/**
	 * Sends the 6-byte REQ_DISCONNECT, then closes the socket and drops the connection objects. If
	 * nothing is connected, the NullPointerException only sets -401.
	 */
	public void Disconnect(int sec_no){
   		intToByte(sec_no, 2, 2); 			//串流編號
		intToByte(REQ_DISCONNECT , 6, 4);
		try{
			outgoing.setLength(6);
			peersocket.send(outgoing);
			peersocket.disconnect();
			peersocket.close();
			conntool_setnull();
		}
		catch(IOException ioe)	 {  printLog("Disconnection error ioexception");  errorNo=-100;  peersocket.close();  conntool_setnull();  }
		catch(NullPointerException upe){	errorNo=-401;  	}
	}

  /**
   * Requests one frame and joins its fragments into image_byte. A packet with offset 0 is the
   * header packet; any nonzero offset marks a data packet. Each fragment goes into image_byte at
   * its offset, whatever order the packets arrive in.
   */
  public boolean LoadCamImageData(int sec_no){
	 int rcv_sect_no=0,offset=0,get_len=0;
	 // The first packet gets 3 seconds; once the header has arrived, each later packet gets 500
	 // ms.
	 int timeout=3000;
      int count=0,i=0;
      int account=0;
      int pkt_len=0;
      // Fresh arrays on each call, so the header's slot keeps img_off 0 and its data lands at the
      // start of image_byte.
      int [] data_off = new int[buff_count];
      int [] img_off = new int[buff_count];
    rcv_size = buff_size;
                intToByte(sec_no, 2, 2);
                intToByte(REQ_IMAGE_DATA, 6, 4);
          try{
                  outgoing.setLength(6);
                  peersocket.send(outgoing);
                }catch( IOException ioe ){
                    printLog("## writeInt : ioe error");
                    errorNo=-101;
                    return false;
                }
                while(true){
                    // Each packet is received straight into the next free slot; a packet for
                    // another stream is overwritten, because account only grows after a packet is
                    // kept.
                    incoming = new DatagramPacket(tmp_byte[account], tmp_byte[account].length);
                    if(! receive_data(timeout)) {
                    	System.out.println("get_len "+get_len+"    rcv_size "+rcv_size+"  account: "+account);
                      return false;
                    }
                    try{
                    rcv_sect_no = Integer.parseInt(new String(incoming.getData(),0,2));
                    if(rcv_sect_no != sec_no )	continue;

	                // Bytes 2-7 hold the offset as six digits. A header packet also holds the size
	                // in bytes 8-15, a hex timestamp in 16-23 and the size type in byte 24, and
	                // its image data starts at byte 25.
	                offset = Integer.parseInt(new String(incoming.getData(),2,6));
	                pkt_len = incoming.getLength();
	                if (offset != 0) {
					if (pkt_len < 8) {errorNo=-100; return false;}
					data_off[account] = 8;
					img_off[account] = offset;
					buff_len[account] = pkt_len-8;
					get_len += pkt_len-8;
	                }else{
					if (pkt_len < 25) {errorNo=-100; return false;}
                  			rcv_size = Integer.parseInt(new String(incoming.getData(),8,8));
    				// Eight hex digits, then scaled by 1000; for example "00000010" gives 16 and
    				// then 16000.
    				g_datetime = Long.parseLong(new String(incoming.getData(),16,8),16);
    				g_datetime = g_datetime*1000;
					g_sizetype =Integer.parseInt(new String(incoming.getData(),24,1));
			                if (rcv_size < 0 || rcv_size > buff_size) {errorNo=-100; return false;}
									data_off[account] = 25;
									// A zero size ends reception at once; count stays 0, so only
									// slot 0 is copied.
									if (rcv_size == 0) {buff_len[account] = 0; break;}
											buff_len[account] = pkt_len-25;
											get_len += pkt_len-25;
											timeout = 500; // change time out setting
	                }
	                // Duplicate packets are counted again, so a repeated fragment can push get_len
	                // past rcv_size and fail the frame.
	                if (get_len > rcv_size) {errorNo=-100; return false;}
	                // Example: rcv_size 3000, a 1025-byte header (1000 bytes of data), then 1500-
	                // and 516-byte packets (1492 and 508). The total reaches 3000 exactly and
	                // count becomes 2.
	                if (get_len != rcv_size){
						account++;
						// More packets than slots would overwrite earlier fragments.
						if (account>=buff_count) {errorNo=-100; return false;}
						continue;
					}
                    count=account; break;
               }catch(NumberFormatException nfe){
             	   errorNo=-220; return false;
               }
		 }
		 // The copy waits until every fragment is in, and each slot is checked against both arrays
		 // before System.arraycopy runs.
		 for(i=0;i<=count;i++){
		 	if (buff_len[i] < 0 || data_off[i] + buff_len[i] > tmp_byte[i].length
		 			|| img_off[i] + buff_len[i] > image_byte.length) {
		 		errorNo=-100; return false;
		 	}
			System.arraycopy(tmp_byte[i],data_off[i],image_byte,img_off[i],buff_len[i]);
		 }
              return true;
  }

     /**
      * Only drops the references; callers close the socket before calling this.
      */
     public void conntool_setnull(){
        outgoing=null;  incoming=null;  peersocket=null;
     }

	/**
	 * Writes value as ASCII decimal digits into send_byte from index len_x-len_y up to len_x-1,
	 * with the units digit at the right. For example, (7, 2, 2) writes "07" at bytes 0-1. Digits
	 * that do not fit are dropped, and negative values give characters other than digits.
	 */
	private void intToByte(int value, int len_x, int len_y){
		int i=0,j=0;
		// A zero len_x writes from index 3 down, and a zero len_y writes down to index 0.
		if (len_x!=0) j= len_x-1; else j= 3;
		if (len_y!=0) i= len_x-len_y; else i=0;
		for(; j >= i; j--){
		  send_byte[j] = (byte) ((value % 10) + 0x30);
		  value /= 10;
		}
	}

	private void printLog(String msg){
		if (isDebug)
			System.out.println(msg);
	}

	/**
	 * Sets the timeout and receives into whatever incoming points to at the time. A timeout sets
	 * -221 and gives false through the final return.
	 */
	public boolean receive_data(int sleeptime){
		try{
		  peersocket.setSoTimeout(sleeptime);
          peersocket.receive(incoming);
          return true;
		}
		catch (SocketTimeoutException ste) {
			System.out.println("time out!!");
			errorNo=-221;
		}
		catch(SocketException se){
			printLog("## connectto : SocketException error");
			errorNo=-300;
			return false;
		}
		catch(IOException ioe){
			printLog("## connectto | receive singal: IOException error");
			errorNo=-300;
			return false;
		}
		catch(NullPointerException npe){
			printLog("## receive singal : NullPointerException error");
			errorNo=-401;
			return false;
		}
		catch(ArrayIndexOutOfBoundsException aiobef){
			printLog("## receive singal : ArrayIndexOutOfBoundsException error");
			errorNo=-433;
			return false;
		}
		return false;
	}

	/**
	 * Expects SVR_RESPOND_CONFIG. Bytes 6-7 must be 1 or 2 for the three-digit value in bytes 8-10
	 * to replace ca_cfg; other values still return true and leave ca_cfg unchanged.
	 */
	public boolean requestM_V(int sec_no){
		  int rcv=0;
		try{
			intToByte(sec_no, 2, 2); 			//串流編號
			intToByte(REQ_IMAGE_CONFIG, 6, 4);
	 		outgoing.setLength(6);
    	peersocket.send(outgoing);
    }catch(IOException ioe){			  printLog("## writeInt : ioe error"); errorNo=-101;return false;
		}catch(NullPointerException npe){	 errorNo=-401; return false;
    	}

  	while(true){
      incoming = new DatagramPacket(rcv_byte, rcv_byte.length);
     	if(! receive_data(3000))  	return false;
			try{
 	    	rcv = Integer.parseInt(new String(incoming.getData(),0,2));
	    	if (rcv!= sec_no) continue;
				rcv = Integer.parseInt(new String(incoming.getData(),2,4));
		    if (rcv == SVR_RESPOND_CONFIG){
          rcv = Integer.parseInt(new String(incoming.getData(),6,2));
          int c_cfg=Integer.parseInt(new String(incoming.getData(),8,3));
          if(rcv>0 && rcv<3)
          		ca_cfg=c_cfg;
          return true;
        }else	{
						errorNo=-106; return false;
				}
			}
			catch(NumberFormatException nfe){
				printLog("invalid Web-View start message");errorNo=-220;return false;
			}
		}
	}

       /**
        * Expects reply 5101, then reads g_online from bytes 8-9, g_autoscan from byte 10 and
        * g_location from 32 bytes at 11, decoded with the platform charset.
        */
       public boolean requestOtherInfo(int sec_no){
         int rcv=0;
        intToByte(sec_no, 2, 2); 			//串流編號
        intToByte(REQ_STATUS_INFO, 6, 4);
        try{
         outgoing.setLength(6);
         peersocket.send(outgoing);
         }catch(IOException ioe){ printLog("## loadRFStatus : ioe error"); errorNo=-101; return false;}

      while(true){
          incoming = new DatagramPacket(rcv_byte, rcv_byte.length);
          if(! receive_data(3000))	return false;
            try{
              rcv= Integer.parseInt(new String(incoming.getData(),0,2));
              if(rcv != sec_no ) continue;
                 rcv= Integer.parseInt(new String(incoming.getData(),2,4));
			if (rcv == 5101) {
              rcv= Integer.parseInt(new String(incoming.getData(),6,2));
              g_online= Integer.parseInt(new String(incoming.getData(),8,2));
              g_autoscan= Integer.parseInt(new String(incoming.getData(),10,1));
              g_location=new String(incoming.getData(),11,32);
              return true;
            }else{
              errorNo= -106;
              return false;
            }
          }catch(NumberFormatException nfe){
            errorNo=-220; return false;
        }
     }
  }

	/**
	 * Sends 8 bytes with config_type as two digits in bytes 6-7 and waits for no reply; a failure
	 * shows only in errorNo.
	 */
	public void setConfig(int sec_no,int config_type){
    intToByte(sec_no, 2, 2); 			//串流編號
    intToByte(SET_IMAGE_CONFIG,6,4);
    intToByte(config_type, 8, 2);
		try{
			outgoing.setLength(8);
    	peersocket.send(outgoing);
    }catch( IOException ioe ){				  printLog("## writeInt : ioe error");														errorNo=-101;  }
		catch(NullPointerException npe){	 errorNo=-401; 	}
	}

	/**
	 * Sends direc_len as two digits in bytes 6-7; no reply is read.
	 */
	public void setMoveCam(int sec_no, int direc_len){
    intToByte(sec_no, 2, 2); 			//串流編號
    intToByte(SET_CAM_MOVE, 6, 4);
		intToByte(direc_len, 8, 2);
		try{
		    outgoing.setLength(8);
		    peersocket.send(outgoing);
		}catch( IOException ioe ){
		    printLog("## writeInt : ioe error"); errorNo=-101;
		}catch(NullPointerException npe){
		   errorNo=-401;
		}
	}

	/**
	 * Sends a clip: size type in bytes 6-7, then x, y, width and height as four digits each.
	 */
	public void setFreeSize(int sec_no, int pixel, int x, int y, int w, int h){
    intToByte(sec_no, 2, 2);
    intToByte(SET_FREE_SIZE, 6, 4);
		intToByte(pixel, 8, 2);
		// x, y, w and h go to bytes 8-11, 12-15, 16-19 and 20-23. Only the low four digits are
		// kept, so 12345 is sent as "2345".
		intToByte(x, 12, 4);
		intToByte(y, 16, 4);
		intToByte(w, 20, 4);
		intToByte(h, 24, 4);
		try{
		    outgoing.setLength(24);
		    peersocket.send(outgoing);
		}catch( IOException ioe ){
		    printLog("## writeInt : ioe error"); errorNo=-101;
		}catch(NullPointerException npe){
		   errorNo=-401;
		}
	}
}
