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
	 * Waits for the image under tracker id, then always unregisters it. Returns true only if loading
	 * completed; an interrupt counts as not loaded.
	 */
	public boolean DrawOkImage(MediaTracker mt, Image OneImage, int id){
	mt.addImage(OneImage,id);
   	try{      		mt.waitForID(id);
    	}catch(InterruptedException itrpe){
   		}catch(NullPointerException npe){
   	  }
      if (mt.statusID(id,false)==MediaTracker.COMPLETE){
	       mt.removeImage(OneImage,id);
 	    	   return true;
    		}
	      else if (mt.statusID(id,false)==MediaTracker.ABORTED ||
				mt.statusID(id,false)==MediaTracker.ERRORED)
                   mt.removeImage(OneImage,id);
	      else
                   mt.removeImage(OneImage,id);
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
	public void showNoImage(Graphics g, String no_image_string, int panel_width,
							int panel_height, int font_size, int curr_rotate, int curr_radix){
    // A zero radix is treated as 1, so the extra background height is at least 13 px.
    if (curr_radix==0) curr_radix=1;
     Font font = new Font("Dialog", Font.BOLD, font_size);
     g.setColor(Color.lightGray);
		// Rotations 1 and 3 (90 and 270 degrees) swap width and height.
		if (curr_rotate==0 || curr_rotate==2)
      g.fillRect(0,0, panel_width, panel_height+13*curr_radix);
		else if (curr_rotate==1 || curr_rotate==3)
      g.fillRect(0,0, panel_height , panel_width+13*curr_radix);
		g.setColor(Color.black);
		g.setFont(font);
     // shrink the assumed character width until the text starts right of the margin
     int char_width = 10;
     // Starts with a width of 10 px per character and lowers it while the x position is 10 or
     // less. For a 100-px panel and 10 characters, 10 px gives -50 and 9 px gives 5. An empty
     // string stays at the middle. Rotations 1 and 3 run the text across the panel's height.
     int text_across = (curr_rotate==1 || curr_rotate==3) ? panel_height : panel_width;
     int orig_align= text_across/2 - no_image_string.length()*char_width--;
     while (orig_align <= 10 && no_image_string.length() > 0)
        orig_align= text_across/2 - no_image_string.length()*char_width--;
		if (curr_rotate==0 || curr_rotate==2)
				g.drawString(no_image_string, orig_align, panel_height/2);
		else if (curr_rotate==1 || curr_rotate==3)
				g.drawString(no_image_string, orig_align, panel_width/2);
		// Disposes the Graphics object it was given, so the caller must not draw with it
		// afterwards.
		g.dispose();
	}
}
