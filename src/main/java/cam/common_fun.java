package cam;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

public class common_fun{
    Image OneImage;
    LoadImageData LoadImg;
	/**
	 * Waits for the image under ID mode, then always unregisters it. Returns true only if loading
	 * completed; an interrupt counts as not loaded.
	 */
	public boolean DrawOkImage(MediaTracker mt, Image OneImage, int mode){
	mt.addImage(OneImage,mode);
   	try{      		mt.waitForID(mode);
    	}catch(InterruptedException itrpe){
   		}catch(NullPointerException npe){
   	  }
      if (mt.statusID(mode,false)==MediaTracker.COMPLETE){
	       mt.removeImage(OneImage,mode);
 	    	   return true;
    		}
	      else if (mt.statusID(mode,false)==MediaTracker.ABORTED ||
				mt.statusID(mode,false)==MediaTracker.ERRORED)
                   mt.removeImage(OneImage,mode);
	      else
                   mt.removeImage(OneImage,mode);
      return false;
	}
	/**
	 * Sends the clip to the camera over the connection that single_cam opened.
	 */
	public void setFreeSize(int sec_no, int pixel, int x, int y, int w, int h){
		LoadImg.setFreeSize(sec_no, pixel, x, y, w, h);
	}
	/**
	 * The tens digit of config sets cbx1 and the units digit sets cbx2. Values other than 0, 1, 10
	 * and 11 leave both boxes unchanged.
	 */
	public void setchkboxState(Checkbox cbx1, Checkbox cbx2, int config){
			switch (config){
				case 0: cbx1.setState(false); cbx2.setState(false);break;
				case 1: cbx1.setState(false); cbx2.setState(true);break;
				case 10: cbx1.setState(true); cbx2.setState(false);break;
				case 11: cbx1.setState(true); cbx2.setState(true); break;
			}
	}
	public void showNoImage(Graphics aa, String no_image_string, int panel_width,
							int panel_height, int font_size, int curr_include_mode, int curr_pic_mode){
    // A zero mode is treated as 1, so the extra background height is at least 13 px.
    if (curr_pic_mode==0) curr_pic_mode=1;
     Font big_port_font = new Font("Dialog", Font.BOLD, font_size);
     aa.setColor(Color.lightGray);
		// Modes 1 and 3 swap width and height, as for a rotated panel.
		if (curr_include_mode==0 || curr_include_mode==2)
      aa.fillRect(0,0, panel_width, panel_height+13*curr_pic_mode);
		else if (curr_include_mode==1 || curr_include_mode==3)
      aa.fillRect(0,0, panel_height , panel_width+13*curr_pic_mode);
		aa.setColor(Color.black);
		aa.setFont(big_port_font);
     // shrink the assumed character width until the text starts right of the margin
     int char_width = 10;
     // Starts with a width of 10 px per character and lowers it while the x position is 10 or
     // less. For a 100-px panel and 10 characters, 10 px gives -50 and 9 px gives 5. An empty
     // string stays at the middle. Modes 1 and 3 run the text across the panel's height.
     int text_across = (curr_include_mode==1 || curr_include_mode==3) ? panel_height : panel_width;
     int orig_align= text_across/2 - no_image_string.length()*char_width--;
     while (orig_align <= 10 && no_image_string.length() > 0)
        orig_align= text_across/2 - no_image_string.length()*char_width--;
		if (curr_include_mode==0 || curr_include_mode==2)
				aa.drawString(no_image_string, orig_align, panel_height/2);
		else if (curr_include_mode==1 || curr_include_mode==3)
				aa.drawString(no_image_string, orig_align, panel_width/2);
		// Disposes the Graphics object it was given, so the caller must not draw with it
		// afterwards.
		aa.dispose();
	}
}
