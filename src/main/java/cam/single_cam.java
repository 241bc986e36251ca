/*
 * Shows a live camera stream in an applet: a worker thread from start runs run, which connects
 * through LoadImageData, polls camera settings every five seconds, sends any pending move command
 * and fetches one frame per pass. Drawing puts each good frame into PanelImage, a freshly built
 * offscreen image, while holding a lock on that image, and paint copies it to the screen under the
 * same lock. Rotation and mirroring are kept in CamCfg, with the mirror in the tens digit and the
 * rotation (0 to 3) in the ones digit, and selectDrawfun turns CamCfg into a destination box for
 * the frame. NoImage handles failures by reconnecting, by waiting, or by stopping the loop through
 * end.
 */
package cam;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class single_cam extends Applet implements Runnable
{
  /**
   * Mirrored modes are ten plus the rotation, matching CamCfg when its tens digit is 1.
   */
  final int MIRROR_ROTATE_0=10;
  final int MIRROR_ROTATE_90=11;
  final int MIRROR_ROTATE_180=12;
  final int MIRROR_ROTATE_270=13;

  /**
   * Quarter-turn steps; rotate is brought into this range after every change.
   */
  final int ROTATE_0=0;
  final int ROTATE_90=1;
  final int ROTATE_180=2;
  final int ROTATE_270=3;

  /**
   * Button actions that setMove_direction turns into camera move codes.
   */
  final int FINE_TUNING_UP=1;
  final int ROUGH_TUNING_UP=2;
  final int FINE_TUNING_DOWN=3;
  final int ROUGH_TUNING_DOWN=4;
  final int FINE_TUNING_RIGHT=5;
  final int ROUGH_TUNING_RIGHT=6;
  final int FINE_TUNING_LEFT=7;
  final int ROUGH_TUNING_LEFT=8;
  final int AUTO_SCAN_START=9;
  final int AUTO_SCAN_STOP=10;

  private common_fun cfun;
  private String run_jbuilder="";
  Image PanelImage = null;
  Image OneImage = null;
  /**
   * zoom_size is a percentage, and zoom_width and zoom_height are that share of the frame's pixel
   * size.
   */
  private int zoom_size=100, zoom_width, zoom_height;
  /**
   * angle_count counts the user's quarter turns added to original_angle; mirror_count is 0 or 1
   * and reverses the turn direction in SetAngle.
   */
  private int angle_count, mirror_count,old_rotate;
  private int Width, Height ,rotate ,original,original_angle,cfg_polled=0;
  private String loginuser,loginpwd,fps,location,connection,no_response,exceed_max_conn
                          ,sys_time,img_error,permit_full,cam_no_plugged;
  private int Channel=1 , Speed=10 ,Img_TransferPort;
  private boolean isImage=false,threadOn;
  /**
   * Failures in a row; NoImage drops the connection once the count passes 3, and a good poll or
   * frame resets it.
   */
  private int timoutcnt = 0;
  private LoadImageData LoadImg;
  private Thread ThreadOne;  // 處理Threads物件
  private MediaTracker mt;
  /**
   * Read by the worker on every pass and cleared by end to stop the loop.
   */
  volatile boolean nonstop;
  SimpleDateFormat xdateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  /**
   * CamCfg 12 means mirrored with a half turn. set_ChangeOk is 0 after a size change until
   * ImageSizeChangedAck sets it back, and Drawing draws nothing in between. errfsize and drawfsize
   * size the error font and the caption font.
   */
  int CamCfg=0,size_type=0,old_size_type=0,set_ChangeOk=1,errfsize,drawfsize;
  /**
   * g_setmove is a pending move code, with 0 meaning none, and the worker sends it and clears it;
   * g_getmove holds the last reported auto-scan value. msg_radix scales the base frame size up to
   * the real pixel size.
   */
  int g_getmove= 0,g_setmove,msg_radix=2;
  /**
   * Base frame size before msg_radix is applied.
   */
  int ImageSize_w=320,ImageSize_h=240;
  boolean firstRect=false;
  /**
   * Written by CamMouseHandler on a press and read on the release.
   */
  Point pressed=null;
  /**
   * Destination box for the frame, filled in by selectDrawfun; reversing a pair flips the image
   * along that axis.
   */
  int dx1,dy1,dx2,dy2;
  private String textRcFileName="Messages";

  public single_cam(){
    // Frame timestamps are printed in GMT whatever the local zone is.
    xdateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  // Draws the camera-not-plugged message onto the panel image.
  public void DrawNoimage()
  {
    int text_x=0;
    int char_width=10;
    String text=cam_no_plugged;
    Graphics gv=PanelImage.getGraphics();
    // Style 1 is bold, at twice errfsize.
    Font F = new Font("Dialog",1,errfsize*2);
    gv.setColor(Color.lightGray);
    // The filled area matches the panel image's size, with the sides swapped for quarter turns.
    switch(rotate)
      {
       case ROTATE_0 :
       case ROTATE_180 :
            gv.fillRect(0,0,zoom_width, zoom_height+drawfsize*2+1);
            break;
       case ROTATE_90 :
       case ROTATE_270 :
            gv.fillRect(0,0,zoom_height,zoom_width+drawfsize*2+1);
            break;
      }


    gv.setColor(Color.black); 	// 設定顏色為黑色
    gv.setFont(F);

	// shrink the assumed character width until the text starts right of x=10
	text_x=Width/2-text.length()*char_width--;
        // Each try moves text_x right by the text length, so the loop ends for any non-empty text.
        // With Width 320 and 40 characters the tries give -240, -200 and so on up to 160-40*3=40,
        // which is past 10. Empty text skips the loop and starts at Width/2.
        while(text_x<=10 && text.length()>0){
	  	text_x=Width/2-text.length()*char_width--;
	}

    switch(rotate)
    {
       case ROTATE_0 :
       case ROTATE_180 :
           gv.drawString(text,text_x,zoom_height/2);
           break;
       case ROTATE_90 :
       case ROTATE_270 :
           gv.drawString(text,text_x,zoom_width/2);
           break;
     }

    // paint copies whatever PanelImage holds when it runs.
    repaint();
    gv.dispose();
  }

  // This is responsible to draw captured image onto Panel.
  public void Drawing()
  {

    String location_text=location;
    String connection_text=connection;
    String time_text=sys_time;
    // While a size change waits for ImageSizeChangedAck, no frame is drawn.
    if(set_ChangeOk == 0)
            return;

    // Builds a new PanelImage for every frame at the current zoom and rotation, so the previous
    // frame's captions are gone.
    draw_new_Image();

     // g_datetime is taken as milliseconds since the epoch.
     Date d = new Date(LoadImg.g_datetime);

     Image panel = PanelImage;
     Graphics gv=panel.getGraphics();
     Graphics2D g = (Graphics2D) gv;
     // Locks the image it draws on, as paint does, so paint does not copy it while the frame is
     // drawn on it.
     synchronized (panel) {
         // Sets dx1..dy2 for the current mirror and rotation before the frame is drawn.
         selectDrawfun(CamCfg);
	   	// Turns the drawing space about a point chosen for each rotation so that the frame lands
	   	// inside the panel, whose sides are swapped for quarter turns.
	   	switch( rotate )
	   	{
		  case ROTATE_90 :
		         g.rotate(Math.PI/2.0, zoom_height/2,zoom_height/2+drawfsize+1);
		         break;
		  case ROTATE_180 :
		         g.rotate(Math.PI, zoom_width/2.0,zoom_height/2+drawfsize);
		         break;
		  case ROTATE_270 :
	      		g.rotate((Math.PI/2.0)*3.0, zoom_width/2.0,zoom_width/2.0+drawfsize+1);
	     	 	break;
   		 }

    	 // Stretches the source, taken from its top-left corner without its bottom drawfsize*2
    	 // rows, into the box from selectDrawfun; a box whose dx1 is greater than dx2 draws the
    	 // frame flipped.
    	 g.drawImage(OneImage, dx1 , dy1 ,dx2,dy2 ,0 ,0 ,ImageSize_w*msg_radix , ImageSize_h*msg_radix-drawfsize*2,this);
      	 connection_text=connection_text+String.valueOf(LoadImg.g_online);
      	 location_text=location_text+LoadImg.g_location.trim();
      	 time_text+=xdateFormatter.format(d);

          // Undoes the turn about the same pivot so that the captions are drawn upright in panel
          // space.
          switch( rotate )
	  {
	    case ROTATE_90 :
	           g.rotate((-Math.PI)/2.0, zoom_height/2,zoom_height/2+drawfsize+1);
	           break;
	    case ROTATE_180 :
	           g.rotate(-(Math.PI), zoom_width/2.0,zoom_height/2+drawfsize);
	          break;
	   case ROTATE_270 :
	      	  g.rotate(-(Math.PI/2.0)*3.0, zoom_width/2.0,zoom_width/2.0+drawfsize+1);
	     	  break;
	   }

		// Black bars above and below the frame hold the captions. With drawfsize 12 and msg_radix
		// 2 the top bar is 13 pixels, which matches the frame's top edge.
		gv.setColor(Color.black);
	     	switch( rotate )
	     	{
	      		case ROTATE_0 :
	      		case ROTATE_180 :
	     		gv.fillRect(0,0,zoom_width ,drawfsize+msg_radix/2);
	      		gv.fillRect(0,zoom_height+drawfsize+msg_radix/2,zoom_width ,drawfsize);
	        	break;
	     	case ROTATE_90 :
	      	case ROTATE_270 :
	      	gv.fillRect(0,0,zoom_height ,drawfsize+msg_radix/2);
	      	gv.fillRect(0,zoom_width+drawfsize,zoom_height ,drawfsize+msg_radix/2);
	      	break;
    	   }

        g.setColor(Color.white); 	// 設定顏色為白色

     	Font F;
      	F = new Font("Dialog", Font.PLAIN, drawfsize);

      	g.setFont(F);

      	// The time sits in the top bar, with its baseline at drawfsize.
      	g.drawString(time_text,0,drawfsize);
      	switch( rotate )
        {
          case ROTATE_0 :
          case ROTATE_180 :
            gv.drawString( location_text,0,zoom_height+drawfsize*2) ;
            // Right-aligns the text by assuming each character is drawfsize wide.
            gv.drawString(connection_text,zoom_width-connection_text.length()*drawfsize, zoom_height+drawfsize*2);
            break;
          case ROTATE_90 :
          case ROTATE_270 :
            gv.drawString( location_text,0,zoom_width+drawfsize*2-1) ;
            gv.drawString(connection_text, zoom_height-connection_text.length()*drawfsize-1, zoom_width+drawfsize*2-1);
            break;
        }

        OneImage.flush() ;

     }

     repaint(); // 重新執行繪圖
     g.dispose();
  }

  /**
   * Called once a size change is done, so that Drawing resumes.
   */
  public void ImageSizeChangedAck(){
    set_ChangeOk=1;
 }

  /**
   * Handles a failed connect, poll or frame. Setting LoadImg to null makes the next pass of run
   * reconnect, while end() stops the loop. The path taken depends on timoutcnt and
   * LoadImg.errorNo, and codes that are not listed do nothing.
   */
  private void NoImage()
  {
    isImage=false;
    Graphics gv=PanelImage.getGraphics();
    // Once timoutcnt passes 3, the connection is dropped whatever the error code is.
    if( timoutcnt > 3 )
    {
       timoutcnt = 0 ;
       LoadImg.Disconnect((int)(Math.random() * 100)) ;
       LoadImg = null ;
       gv.dispose();
       return ;
    }

	try{
	System.out.println("errorNo: "+LoadImg.errorNo);
	switch(LoadImg.errorNo)
	{
		// -100 and -101 disconnect with a 3 or 1 second wait, and -106 disconnects at once.
		case -100:
		     try { Thread.sleep(3000); } catch(InterruptedException intrpte) {} ;
    		     LoadImg.Disconnect((int)(Math.random() * 100)) ;
    		     LoadImg = null ;
    		     break;
    		case -101:
    		     LoadImg.Disconnect((int)(Math.random() * 100)) ;
    		     LoadImg = null ;
    		     try { Thread.sleep(1000); } catch(InterruptedException itrpe) {} ;
    		     break;
    		// -501, -305 and -105 show no_response, exceed_max_conn or permit_full, disable the
    		// applet and end the worker.
    		case -501:
    		     enable_component(false) ;
    		      cfun.showNoImage(gv , no_response,zoom_width,zoom_height,errfsize*2,rotate,msg_radix);
    		     repaint();
		     gv.dispose();
	    	     LoadImg = null ;
    	    	     end();
    	             break;
    		case -305:
    		     enable_component(false) ;
    		     cfun.showNoImage(gv , exceed_max_conn,zoom_width,zoom_height,errfsize*2,rotate,msg_radix);
    		     repaint();
    		     gv.dispose();
	    	     LoadImg = null ;
    	    	     end();
        	     break;
    		// Shows cam_no_plugged and clears LoadImg without calling Disconnect, then waits 5
    		// seconds; the next pass reconnects.
    		case -303:
    		     enable_component(false) ;
    		     DrawNoimage();
	    	     LoadImg = null ;
    	    	     try { Thread.sleep(5000); } catch(InterruptedException intrupte) {} ;
    		     break;
    		case -300:
    		     enable_component(false) ;
    		     cfun.showNoImage(gv , no_response,zoom_width,zoom_height,errfsize*2,rotate,msg_radix);
    		     repaint();
		     gv.dispose();
	    	     LoadImg = null ;
    	    	     try { Thread.sleep(2000); } catch(InterruptedException intrpte) {} ;
    		     break;
    		case -106:
    		     LoadImg.Disconnect((int)(Math.random() * 100)) ;
    		     LoadImg = null ;
    	    	     break;
    		case -105:
    		     enable_component(false) ;
    		     cfun.showNoImage(gv , permit_full,zoom_width,zoom_height,errfsize*2,rotate,msg_radix);
    		     repaint();
    		     gv.dispose();
	    	     LoadImg = null ;
    	    	     end();
		     break;
        }
	}
	catch( NullPointerException npe ){
	    // Do nothing～～～～～
	}
	gv.dispose();
  }

  /**
   * Turns the view by a quarter step: turn 0 lowers angle_count and any other value raises it, and
   * the direction is reversed while mirrored. It also sets the zoom to size, rebuilds the panel
   * image and returns the new CamCfg.
   */
  public int SetAngle( int turn ,int size){
	if( mirror_count == 0 )
  		if(turn==0)
    			angle_count--;
  		else
    			angle_count++;
 	else
  		if(turn==0)
    			angle_count++;
 	 	else
    			angle_count--;

 	// Java's % keeps the sign, so angle_count % 4 runs from -3 to 3 and one correction by 4
 	// suffices for original_angle 0 to 3. original_angle 0 with angle_count -1 gives -1, then 3;
 	// original_angle 3 with angle_count 2 gives 5, then 1.
 	rotate= original_angle + angle_count % 4 ;
  	if(rotate <0)
     		rotate=rotate+4 ;   
  else if(rotate>3)
    		rotate=rotate-4 ;

   	// Keeps the mirror digit and replaces the rotation digit, so CamCfg 12 with rotate 3 becomes
   	// 13.
   	CamCfg= (CamCfg-(CamCfg % 10)) + rotate;
   	zoom_size=size;
    	draw_new_Image();
   	return CamCfg;
  }

   /**
    * With zoom 100, a 160x120 frame, msg_radix 2 and drawfsize 12, the panel image is 320 by 266
    * (240 plus two 12-pixel bars plus 2), or 240 by 346 at a quarter turn.
    */
   public void draw_new_Image(){
        zoom_width = (zoom_size*(ImageSize_w*msg_radix))/100 ;
        zoom_height = (zoom_size*(ImageSize_h*msg_radix))/100 ;
	  // Cleared first, so a paint that reads the field before the new image is set paints nothing.
	  PanelImage=null;
        switch( rotate )
        {
          case ROTATE_0 :
          case ROTATE_180 :
   		    PanelImage=createImage(zoom_width,zoom_height+drawfsize*2+2);
            break;
          case ROTATE_90 :
          case ROTATE_270 :
            PanelImage=createImage(zoom_height ,zoom_width+drawfsize*2+2);
            break;
        }
   }

  public void enable_component(boolean enabled){
    setEnabled(enabled);
 }

  /**
   * Stops the worker after its current pass and drops the thread reference, so start makes a new
   * thread.
   */
  public void end(){
    nonstop = false;
    threadOn = false;
    ThreadOne = null;
  }

  public int getAngle() {
    return rotate ;
  }

  common_fun getCommon_fun() {
    return cfun ;
  }

  public int getImageSize()
  {
     return size_type ;
  }

  public int getImgHeight()
  {
    // Frame pixel size; CamMouseHandler uses these values to map clips back into the image.
    return( ImageSize_h * msg_radix );
  }

  public int getImgWidth()
  {
    return( ImageSize_w * msg_radix );
  }

  public int getMirror() {
       // Tens digit of CamCfg, which is 1 when mirrored.
       return (CamCfg/10);
   }

  public int getMove_direction() {
    return(g_getmove);
  }

  /**
   * A missing or non-numeric parameter gives 0, which init reads as "use the default".
   */
  private int getParamInt( String str )
  {
    String s = this.getParameter( str ) ;
    if( s != null )
    {
      int parsedInt = -1 ;
      try
      {
        parsedInt = Integer.parseInt( s );
      }
      catch( NumberFormatException nfe )
      {
         parsedInt = 0 ;
      }
      return(parsedInt);
    }
    return( 0 );
  }
  
  //該 Method 爲此應用程式的 "中心"
  public void init() {
  	cfun= new common_fun();
  	// Uses the base size without msg_radix, which gives 320 by 240 at the starting values.
  	zoom_width = (zoom_size*ImageSize_w)/100 ;
        zoom_height=(zoom_size*ImageSize_h)/100 ;

  	Width = getParamInt( "WIDTH" ) ;
    	if( Width == 0 )
      	  Width = 320 ;
    	Height = getParamInt( "HEIGHT" ) ;
    	if( Height == 0 )
      	  Height = 240 ;

	// get parameters from web page
    	Channel = getParamInt( "CHANNEL" );
    	if( Channel == 0 )
      	  Channel = 1;
    	Img_TransferPort = getParamInt( "IMGTRANSPORT" );
    	if( Img_TransferPort == 0 )
      	  Img_TransferPort = 9001 ;

    	loginuser = getParameter("USERID");
	if( loginuser  == null)
	  loginuser = "" ;

    	loginpwd = getParameter("USERPWD");
    	if( loginpwd == null )
     	  loginpwd = "" ;

    	location = getParameter("LOCATION");
    	if( location == null )
      	  location = "" ;

    	connection = getParameter("CONNECTION");
    	if( connection == null )
      	  connection = "" ;

    	sys_time = getParameter("SYSTEM_TIME");
    	if( sys_time == null )
      	  sys_time = "" ;

    	no_response = getParameter("NO_RESPONSE");
    	if( no_response == null )
      	  no_response = "" ;

    	exceed_max_conn = getParameter("EXCEED_MAX_CONNECTIONS");
    	if( exceed_max_conn == null )
      	  exceed_max_conn = "" ;

    	fps = getParameter("FPS");
    	if( fps == null )
      	   fps = "" ;

    	img_error = getParameter("IMAGE_ERROR");
    	if( img_error == null )
      	img_error = "" ;
        permit_full=getParameter("PERMIT_TIME_END");
        if( permit_full == null )
      	permit_full = "" ;
        cam_no_plugged=getParameter("CAM_NO_PLUGGED");
        if( cam_no_plugged == null )
      	cam_no_plugged = "" ;

	// Holds the panel until the first frame or error replaces it.
	PanelImage=createImage(Width ,Height);

        mt = new MediaTracker(this);
        // Grows by 2 for each full 320 pixels of width: WIDTH 640 gives 9, so the error font is 18
        // points.
        errfsize=5+2*(Width/320);
        drawfsize=8;
    	g_setmove = 0;
     	try{
        	jbInit();
      	}
      	catch(Exception e)         {
        	e.printStackTrace();
     	}
  }

  private void jbInit() throws Exception{
    setBackground(Color.lightGray);
    addMouseListener(new CamMouseHandler(this));
  }

  // Paint the image onto the panel.
  public void paint(Graphics g){
    // The worker may replace PanelImage at any time, so it is read once.
    Image panel = PanelImage;
    if (panel!=null)
    {
     // Drawing holds the same lock while drawing, so a half-drawn frame is not copied.
     synchronized (panel) 
      {
       g.drawImage(panel, 0, 0, this) ;
  	    panel.flush() ;
      }
      g.dispose();
    }
  }

  /**
   * Worker loop that runs one pass per frame until nonstop or threadOn is cleared.
   */
  public void run(){ 
     int frameCount = 0, lastTime = 0 ;        // 顯示出圖像的毫秒(計算 FPS用)
     long nextTick = System.currentTimeMillis() ;
     long query_t = 0 ;
     while( (nonstop) && (this.threadOn) )
     {
	   // A null LoadImg, whether at startup or after NoImage or stop dropped it, leads to a new
	   // LoadImageData built from the code base, the port and the login, which is also shared with
	   // common_fun.
	   if ( LoadImg == null )
	   {
   	   query_t = 0 ;
        g_setmove = 0 ;
   		LoadImg = new LoadImageData( getCodeBase() , Img_TransferPort , loginuser , loginpwd ,run_jbuilder ) ;
   		cfun.LoadImg = LoadImg ;

		   // 成功連線
		   if( LoadImg.Connecting( Channel , (int)(Math.random() * 100) ) == false )
		   {
		     // 沒有回應後的處理
		     NoImage() ;
		   }
	   }
	   // A null LoadImg left by NoImage or stop makes the rest of the pass throw; the catch below
	   // ends the pass, and the next pass reconnects.
	   try
	   {
	   	 // Settings and auto-scan state are polled at most every 5 seconds; query_t is reset to 0
	   	 // on reconnect, so a fresh connection polls at once.
	   	 if( (System.currentTimeMillis() - query_t) > 5000 )
	   	 {
   		 	query_t = System.currentTimeMillis() ;
   		 	if ( LoadImg.requestM_V( (int)(Math.random() * 100) ) == false )
   		 	{
   		 	       // 沒有回應後的處理
   		 	       timoutcnt++;
   		 	       NoImage() ;
   		 	}
	   	        else
	   	        {
	   		      timoutcnt=0;
               if(cfg_polled ==0 )
               {
     	           // The first poll splits ca_cfg by digits: 121 gives original 1, original_angle
     	           // 2, CamCfg 12 and mirror_count 1.
     	           original=LoadImg.ca_cfg%10;
                   original_angle = (LoadImg.ca_cfg/10)%10;
                   cfg_polled=1;
                   CamCfg=LoadImg.ca_cfg/10;
                   mirror_count=CamCfg/10;
               }
               else
               {
                  // Later polls read the tens digit again, so a rotation changed on the camera is
                  // applied on top of the user's own turns.
                  original_angle = LoadImg.ca_cfg%100;
                  original_angle /=10;
                  rotate= original_angle + angle_count % 4;
	  	          if(rotate <0)
	   		         rotate=rotate+4;
	  		      else if( rotate > 3)
	    		         rotate=rotate-4;

                 // The panel is rebuilt only when the rotation actually changed.
                 if( rotate != old_rotate )
                 {
                       old_rotate = rotate ;
                       draw_new_Image() ;
                 }

	  		     CamCfg= (CamCfg-(CamCfg % 10)) + rotate;
               }
	           selectDrawfun(CamCfg);
	        }
  		if ( LoadImg.requestOtherInfo( (int)(Math.random() * 100) ) == false )
  		{
  		    NoImage() ;
  		}
  		else
  		{
  		    g_getmove = LoadImg.g_autoscan ;
  		}
	   }

	    // A move queued by setMove_direction is sent once and then cleared.
	    if( g_setmove != 0 )
         {
		    LoadImg.setMoveCam( (int)(Math.random() * 100) , g_setmove );
		    g_setmove = 0 ;
	    }
         

		  // 成功取到影像資料
		if( LoadImg.LoadCamImageData( (int)(Math.random() * 100) ) == true )
		{
		    timoutcnt = 0 ;
            // A frame of zero bytes shows the cam_no_plugged message and waits 5 seconds.
            if( LoadImg.rcv_size == 0 )
            {
               enable_component(false) ;
               DrawNoimage();
    	       try { Thread.sleep(5000); } catch(InterruptedException intrupte) {} ;
            }
            else
            {
                enable_component(true) ;
                size_type=LoadImg.g_sizetype;
              // The layout is rebuilt only when the size type changes.
              if( size_type!=old_size_type)
              {

                 // Pixel size is the base size times msg_radix: types 1, 2 and 4 give 160x120
                 // times 1, 2 or 4, type 5 gives 176x144, type 6 gives 352x288, and any other
                 // value gives 320x240.
                 switch(size_type){
                     default:
                           ImageSize_w=160;
                           ImageSize_h=120;
                           msg_radix=2;
                           break;
                     case 1:
                     case 2:
                     case 4:
                             ImageSize_w=160;
                             ImageSize_h=120;
                             msg_radix=size_type;
                             break;
                     case 5:
                             ImageSize_w=176;
                             ImageSize_h=144;
                             msg_radix=1;
                             break;
                     case 6:
                             ImageSize_w=176;
                             ImageSize_h=144;
                             msg_radix=2;
                             break;
                 }

                // old_size_type starts at 0, so the first size does not wait for an ack; later
                // changes pause Drawing.
                if( old_size_type!=0)
                set_ChangeOk=0;

              // msg_radix 4, for example, gives a 14-pixel caption font.
              if(msg_radix==1)
                drawfsize=8;
              else
                drawfsize=msg_radix+10;

                selectDrawfun(CamCfg);
                errfsize=5+2*(zoom_width/(ImageSize_w*msg_radix));
                draw_new_Image();

              }


              old_size_type=size_type;
		    // Builds an image from the received bytes.
		    OneImage = Toolkit.getDefaultToolkit().createImage(LoadImg.image_byte) ;

		    // 再次確認取到的為可以繪出的
		    // Data
		    isImage = cfun.DrawOkImage(mt , OneImage, Channel);
		    // A frame that the check rejects goes to NoImage instead of being drawn.
		    if(isImage)
		    {
			Drawing();
              OneImage.flush() ;
           }
		    else
		    {

           OneImage.flush() ;

			NoImage() ;
     }

		}
            }
		else
		{
		   // 沒有成功取到影像資料
			timoutcnt++;
			NoImage() ;
		}

		// Once a second the status bar shows frames per second to one decimal: 25 frames in 1250
		// ms give 250000/1250 = 200, shown as 20.0 after the fps label.
		if(isImage)
         {
			int ctm = (int)System.currentTimeMillis() ;
			if(lastTime == 0 )
			{
			   lastTime = ctm ;
			}

			if( ctm >= (lastTime + 1000) )
			{
			   StringBuffer stringbuffer = new StringBuffer( fps ) ;
			   stringbuffer.append( (frameCount * 10000 / (ctm - lastTime) ) / 10.0 ) ;
			   showStatus( stringbuffer.toString() ) ;

			   lastTime = ctm ;
			   frameCount = 0 ;
			}
			frameCount++ ;
		}
	 }
	 catch( NullPointerException npe )
	 {
	    // Do nothing~~~~~~~~~~~~~~
	 }

	 try
	 {
          // Keeps a fixed 10 ms schedule; after a slow pass the sleep is 0 until the clock catches
          // up with nextTick.
          nextTick += Speed ;
          Thread.sleep( Math.max( 0 , (nextTick - System.currentTimeMillis()) ) );
	    }
	    catch( InterruptedException intrupte ) { } ;
		System.gc();
     }
  }
  /**
   * Fills dx1..dy2 for a CamCfg value, with the top edge at drawfsize+msg_radix/2 to keep the time
   * bar clear. When original is 1, plain modes are flipped sideways, mirrored 0 and 180 are not
   * flipped, and mirrored 90 and 270 are flipped on both axes. Any other value leaves the box
   * unchanged.
   */
  public void  selectDrawfun(int drawMode)
  {
    if (original==1)
    {
        switch(drawMode)
        {
          case ROTATE_0 :
          case ROTATE_90 :
          case ROTATE_180 :
          case ROTATE_270 :
                dx1=zoom_width;
                dy1=0+drawfsize+msg_radix/2;
                dx2=0;
                dy2=zoom_height+drawfsize+msg_radix/2;
                break;
          case MIRROR_ROTATE_0 :
          case MIRROR_ROTATE_180 :
                dx1=0;
                dy1=0+drawfsize+msg_radix/2;
                dx2=zoom_width;
                dy2=zoom_height+drawfsize+msg_radix/2;
                break;
          case MIRROR_ROTATE_90 :
          case MIRROR_ROTATE_270 :
                dx1=zoom_width;
                dy1=zoom_height+drawfsize+msg_radix/2;
                dx2=0;
                dy2=0+drawfsize+msg_radix/2;
                break;
        }
     }
     else
     {
        // Here plain modes draw straight, mirrored 0 and 180 flip sideways, and mirrored 90 and
        // 270 flip vertically, which appears sideways after the quarter turn.
        switch(drawMode)
        {
          case ROTATE_0 :
          case ROTATE_90 :
          case ROTATE_180 :
          case ROTATE_270 :
                dx1=0;
                dy1=0+drawfsize+msg_radix/2;
                dx2=zoom_width;
                dy2=zoom_height+drawfsize+msg_radix/2;
                break;
          case MIRROR_ROTATE_0 :
          case MIRROR_ROTATE_180 :
                dx1=zoom_width;
                dy1=0+drawfsize+msg_radix/2;
                dx2=0;
                dy2=zoom_height+drawfsize+msg_radix/2;
                break;
          case MIRROR_ROTATE_90 :
          case MIRROR_ROTATE_270 :
                dx1=0;
                dy1=zoom_height+drawfsize+msg_radix/2;
                dx2=zoom_width;
                dy2=0+drawfsize+msg_radix/2;
                break;
         }
   }
}
  /**
   * Sets the zoom percentage and rebuilds the panel image; the result is always 0.
   */
  public int setChange_size(int new_size){
	zoom_size= new_size;
    draw_new_Image();
	return(0);
  }
  public int setMirror()  {

	  if( mirror_count == 0 )
         mirror_count = 1 ;
      else
         mirror_count = 0 ;
      // Builds CamCfg afresh, so mirror 1 with rotate 2 gives 12.
      CamCfg = ( mirror_count * 10 ) + rotate ;
      selectDrawfun(CamCfg);

      return( CamCfg );
   }


  /**
   * Queues a move code for the worker to send, chosen so that directions follow the image as
   * shown. Fine steps use 21 to 24 and rough steps use 11 to 14, with matching ones digits, and
   * auto scan is 31 or 30 in every case. An unknown action, or a CamCfg tens digit other than 0 or
   * 1, leaves g_setmove unchanged.
   */
  public void setMove_direction(int cam_action){
   if (CamCfg/10==0)
   {
    // At a quarter turn, up sends what unturned left sends, right sends unturned up, and so on; at
    // a half turn, up and down swap and so do right and left.
    switch( rotate )
    {
      case ROTATE_0 :
          switch( cam_action )
          {
             case FINE_TUNING_UP :
                 g_setmove = 21 ;
  		  	 break ;
             case ROUGH_TUNING_UP :
            	 g_setmove = 11 ;
            	 break ;
             case FINE_TUNING_DOWN :
            	 g_setmove = 22 ;
           		 break ;
             case ROUGH_TUNING_DOWN :
            	 g_setmove = 12 ;
           		 break ;
             case FINE_TUNING_RIGHT :
            	 g_setmove = 24 ;
            	 break ;
             case ROUGH_TUNING_RIGHT :
            	 g_setmove = 14 ;
            	 break ;
            case FINE_TUNING_LEFT :
            	 g_setmove = 23 ;
            	 break ;
            case ROUGH_TUNING_LEFT :
            	 g_setmove = 13 ;
            	 break ;
            case AUTO_SCAN_START :
	        	g_setmove = 31 ;
            	 	break ;
            case AUTO_SCAN_STOP :
            	 g_setmove = 30 ;
            	 break ;
          }
         break;
         case ROTATE_90 :
          switch( cam_action )
          {
            case FINE_TUNING_UP :
                  g_setmove = 23 ;
          	   break ;
            case ROUGH_TUNING_UP :
                 g_setmove = 13 ;
                 break ;
            case FINE_TUNING_DOWN :
            	 g_setmove = 24 ;
            	 break ;
            case ROUGH_TUNING_DOWN :
                 g_setmove = 14 ;
                 break ;
            case FINE_TUNING_RIGHT :
                g_setmove = 21 ;
                break ;
            case ROUGH_TUNING_RIGHT :
            	g_setmove = 11 ;
            	break ;
            case FINE_TUNING_LEFT :
            	g_setmove = 22 ;
            	break ;
            case ROUGH_TUNING_LEFT :
            	g_setmove = 12 ;
            	break ;
            case AUTO_SCAN_START :
            	g_setmove = 31 ;
            	break ;
            case AUTO_SCAN_STOP :
            	g_setmove = 30 ;
            	break ;
          }
         break;
         case ROTATE_180 :
          switch( cam_action )
          {
            case FINE_TUNING_UP :
            	 g_setmove = 22 ;
            	 break ;
            case ROUGH_TUNING_UP :
            	 g_setmove = 12 ;
            	 break ;
            case FINE_TUNING_DOWN :
            	 g_setmove = 21 ;
            	 break ;
            case ROUGH_TUNING_DOWN :
            	 g_setmove = 11 ;
            	 break ;
            case FINE_TUNING_RIGHT :
            	 g_setmove = 23 ;
            	 break ;
            case ROUGH_TUNING_RIGHT :
            	 g_setmove = 13 ;
            	 break ;
            case FINE_TUNING_LEFT :
            	 g_setmove = 24 ;
            	 break ;
            case ROUGH_TUNING_LEFT :
            	 g_setmove = 14 ;
            	 break ;
            case AUTO_SCAN_START :
            	 g_setmove = 31 ;
             	 break ;
            case AUTO_SCAN_STOP :
             	 g_setmove = 30 ;
             	 break ;
          }
         break;
         case ROTATE_270 :
          switch( cam_action )
          {
            case FINE_TUNING_UP :
            	 g_setmove = 24 ;
            	 break ;
            case ROUGH_TUNING_UP :
            	 g_setmove = 14 ;
            	 break ;
            case FINE_TUNING_DOWN :
            	 g_setmove = 23 ;
            	 break ;
            case ROUGH_TUNING_DOWN :
            	 g_setmove = 13 ;
           		 break ;
            case FINE_TUNING_RIGHT :
                 g_setmove = 22 ;
                 break ;
            case ROUGH_TUNING_RIGHT :
            	 g_setmove = 12 ;
            	 break ;
            case FINE_TUNING_LEFT :
            	 g_setmove = 21 ;
            	 break ;
            case ROUGH_TUNING_LEFT :
            	 g_setmove = 11 ;
            	 break ;
            case AUTO_SCAN_START :
            	 g_setmove = 31 ;
             	 break ;
            case AUTO_SCAN_STOP :
             	 g_setmove = 30 ;
             	 break ;
          }
         break;
       }
    }
    else
    if (CamCfg/10==1)
    {
       // For the same rotation, the mirrored tables swap right and left relative to the unmirrored
       // ones: at rotation 0, right sends 23 here but 24 above.
       switch( rotate )
       {
       case ROTATE_0 :
          switch( cam_action )
          {
             case FINE_TUNING_UP :
                 g_setmove = 21 ;
  		  	 break ;
             case ROUGH_TUNING_UP :
            	 g_setmove = 11 ;
            	 break ;
             case FINE_TUNING_DOWN :
            	 g_setmove = 22 ;
           		 break ;
             case ROUGH_TUNING_DOWN :
            	 g_setmove = 12 ;
           		 break ;
             case FINE_TUNING_RIGHT :
            	 g_setmove = 23 ;
            	 break ;
             case ROUGH_TUNING_RIGHT :
            	 g_setmove = 13 ;
            	 break ;
            case FINE_TUNING_LEFT :
            	 g_setmove = 24 ;
            	 break ;
            case ROUGH_TUNING_LEFT :
            	 g_setmove = 14 ;
            	 break ;
            case AUTO_SCAN_START :
	        	g_setmove = 31 ;
            	 	break ;
            case AUTO_SCAN_STOP :
            	 g_setmove = 30 ;
            	 break ;
          }
         break;
         case ROTATE_90 :
          switch( cam_action )
          {
            case FINE_TUNING_UP :
                  g_setmove = 23 ;
          	   break ;
            case ROUGH_TUNING_UP :
                 g_setmove = 13 ;
                 break ;
            case FINE_TUNING_DOWN :
            	 g_setmove = 24 ;
            	 break ;
            case ROUGH_TUNING_DOWN :
                 g_setmove = 14 ;
                 break ;
            case FINE_TUNING_RIGHT :
                g_setmove = 22 ;
                break ;
            case ROUGH_TUNING_RIGHT :
            	g_setmove = 12 ;
            	break ;
            case FINE_TUNING_LEFT :
            	g_setmove = 21 ;
            	break ;
            case ROUGH_TUNING_LEFT :
            	g_setmove = 11 ;
            	break ;
            case AUTO_SCAN_START :
            	g_setmove = 31 ;
            	break ;
            case AUTO_SCAN_STOP :
            	g_setmove = 30 ;
            	break ;
          }
         break;
         case ROTATE_180 :
          switch( cam_action )
          {
            case FINE_TUNING_UP :
            	 g_setmove = 22 ;
            	 break ;
            case ROUGH_TUNING_UP :
            	 g_setmove = 12 ;
            	 break ;
            case FINE_TUNING_DOWN :
            	 g_setmove = 21 ;
            	 break ;
            case ROUGH_TUNING_DOWN :
            	 g_setmove = 11 ;
            	 break ;
            case FINE_TUNING_RIGHT :
            	 g_setmove = 24 ;
            	 break ;
            case ROUGH_TUNING_RIGHT :
            	 g_setmove = 14 ;
            	 break ;
            case FINE_TUNING_LEFT :
            	 g_setmove = 23 ;
            	 break ;
            case ROUGH_TUNING_LEFT :
            	 g_setmove = 13 ;
            	 break ;
            case AUTO_SCAN_START :
            	 g_setmove = 31 ;
             	 break ;
            case AUTO_SCAN_STOP :
             	 g_setmove = 30 ;
             	 break ;
          }
         break;
         case ROTATE_270 :
          switch( cam_action )
          {
            case FINE_TUNING_UP :
            	 g_setmove = 24 ;
            	 break ;
            case ROUGH_TUNING_UP :
            	 g_setmove = 14 ;
            	 break ;
            case FINE_TUNING_DOWN :
            	 g_setmove = 23 ;
            	 break ;
            case ROUGH_TUNING_DOWN :
            	 g_setmove = 13 ;
           		 break ;
            case FINE_TUNING_RIGHT :
                 g_setmove = 21 ;
                 break ;
            case ROUGH_TUNING_RIGHT :
            	 g_setmove = 11 ;
            	 break ;
            case FINE_TUNING_LEFT :
            	 g_setmove = 22 ;
            	 break ;
            case ROUGH_TUNING_LEFT :
            	 g_setmove = 12 ;
            	 break ;
            case AUTO_SCAN_START :
            	 g_setmove = 31 ;
             	 break ;
            case AUTO_SCAN_STOP :
             	 g_setmove = 30 ;
             	 break ;
          }
         break;
    }
  }
}

    /**
     * The first call creates the worker and starts it at the lowest priority; a later call with a
     * live thread only sets nonstop again.
     */
    public void start(){
		if (ThreadOne==null)
		{
			nonstop = true;
			threadOn = true;
			ThreadOne=new Thread(this);
			ThreadOne.start();
            ThreadOne.setPriority(Thread.MIN_PRIORITY);
		}
	    else
    	{
	    	if (ThreadOne.isAlive())
    		nonstop = true;
      	}
    }

  /**
   * Drops the connection first, then, if the worker is alive, clears the run flags and the thread
   * reference so that the next start creates a new worker.
   */
  public void stop(){
    if( LoadImg != null )
    {
       LoadImg.Disconnect((int)(Math.random() * 100));
       LoadImg = null ;
    }
    if ((ThreadOne!=null) && ThreadOne.isAlive())
    {

      end();
      super.stop();
    }
    System.gc();
  }

 /**
  * Skips the background clear done by the default update, so each frame is drawn over the previous
  * one.
  */
 public void update(Graphics g)
 {
  paint(g);
 }
}
