/*
 * Turns a mouse drag over the camera panel into a region of the camera image and passes it to the
 * owner's common_fun through setFreeSize. mousePressed stores the start point in the owner's
 * pressed field. mouseReleased reads that point, orders the two corners and maps the box from
 * screen space back into the image's own axes using the owner's rotation. Only a box of at least
 * 64 by 64 is sent, and sending one marks draw_clip so that the next click repaints the owner.
 */
package cam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CamMouseHandler extends MouseAdapter {
    private final single_cam owner;
    /**
     * Set to 1 after a release sent a clip, and 0 otherwise; mouseClicked reads it and clears it.
     */
    int draw_clip = 0 ;

    CamMouseHandler(single_cam owner) {
        super();
        this.owner = owner;
    }

    /**
     * Repaints only after a clip was sent, then clears the mark so that later clicks do nothing.
     */
    public void mouseClicked(MouseEvent evt){
        if( draw_clip == 1 )
            owner.repaint() ;
        draw_clip = 0 ;
    }//end of mouseClicked

    public void mousePressed(MouseEvent evt)
    {
        owner.firstRect = true ;
        // Kept on the owner so that mouseReleased can read it; while it is null, releases are
        // ignored.
        owner.pressed = evt.getPoint() ;
    }

    public void mouseReleased(MouseEvent evt)
    {
        if( owner.pressed != null )
        {
            Point released = evt.getPoint() ;
            Rectangle clip = new Rectangle() ;
            Graphics g = owner.getGraphics() ;
            Dimension size = owner.getSize() ;

            try
            {
                // The clip runs from the corner nearest the origin, whichever way the drag went.
                released = new Point( Math.max( owner.pressed.x , released.x ) , Math.max( owner.pressed.y , released.y ) ) ;
                // Uses the event's coordinates because released already holds the far corner;
                // dragging from (100,80) to (20,30) leaves pressed at (20,30) and released at
                // (100,80).
                owner.pressed = new Point( Math.min( owner.pressed.x , evt.getX() ) , Math.min( owner.pressed.y , evt.getY() ) ) ;
                // For rotation 1 with pressed (10,20), released (110,100) and an image height of
                // 480, the clip becomes x 20, y 480-(10+100)=370, width 80 and height 100.
                switch( owner.getAngle() )
                {
                  case 0:
                        clip.x = owner.pressed.x ;
                        clip.y = owner.pressed.y ;
                        clip.width = Math.abs( released.x - owner.pressed.x ) ;
                        clip.height = Math.abs( released.y - owner.pressed.y ) ;
                    break;
                  case 1:
                        clip.x = owner.pressed.y ;
                        clip.y = ( owner.getImgHeight() ) - ( owner.pressed.x + Math.abs( released.x - owner.pressed.x ) ) ;
                        clip.width = Math.abs( released.y - owner.pressed.y ) ;
                        clip.height = Math.abs( released.x - owner.pressed.x ) ;
                    break;
                 case 2:
                        clip.x = ( owner.getImgWidth() )- ( owner.pressed.x + Math.abs( released.x - owner.pressed.x ) ) ;
                        clip.y = ( owner.getImgHeight() ) - ( owner.pressed.y + Math.abs( released.y - owner.pressed.y ) ) ;
                        clip.width = Math.abs( released.x - owner.pressed.x ) ;
                        clip.height = Math.abs( released.y - owner.pressed.y ) ;
                     break;
                  case 3:
                        clip.x = ( owner.getImgWidth() )- ( owner.pressed.y + Math.abs( released.y - owner.pressed.y ) ) ;
                        clip.y = owner.pressed.x ;
                        clip.width = Math.abs( released.y - owner.pressed.y ) ;
                        clip.height = Math.abs( released.x - owner.pressed.x ) ;
                    break;
                }
                // The panel is blanked on every release, whatever the size of the clip.
                g.clearRect( 0 , 0 , size.width , size.height ) ;
                g.setColor( Color.yellow ) ;
                if( ( clip.width >= 64 ) && ( clip.height >= 64 ) )
                {
                    draw_clip = 1 ;
                    // The first argument is a random number from 0 to 99, as in the owner's other
                    // requests.
                    owner.getCommon_fun().setFreeSize((int)(Math.random() * 100),owner.size_type,clip.x , clip.y , clip.width , clip.height ) ;
                }
            }
            finally
            {
                g.dispose() ;
            }
        }
    }
}//end of CamMouseHandler
