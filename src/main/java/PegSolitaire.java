/*
 * MIDlet entry point: the constructor builds PegSolitaireScreen and runs it on its own thread, and
 * startApp shows it once the launch-count trial check passes. That check runs only once per class
 * load. pauseApp marks the pause and notifies the canvas, resumeDisplay notifies it again before
 * making it current, and destroyApp saves progress.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PegSolitaire extends MIDlet {
   
   private PegSolitaireScreen canvas=null;
   private boolean paused=false;
   private static boolean isMasTrialStarted = false;

   protected void startApp() throws MIDletStateChangeException  {
	   if(!isMasTrialStarted){
   		// A true result returns before the canvas is shown.
   		if(TrialOnLaunches.expirationOnLaunches(this))
	                return;
   		isMasTrialStarted = true;
   		TrialOnLaunches.setIsCheckedExpiration();
	   }
	   resumeDisplay();
   }

   public void exit() {
	   destroyApp(false);
      	   notifyDestroyed();
   }

   public void destroyApp(boolean unconditional) {
	   canvas.saveProgress(1);
   }

   public void pauseApp() {
	   paused=true;
	   canvas.hideNotify();
   }

   public void resumeDisplay() {
	   if(paused) {
		   paused=false;
		   canvas.showNotify(); 
	   }
		   Display.getDisplay(this).setCurrent(canvas);
   }

   public PegSolitaire() {
	   canvas = new PegSolitaireScreen(this);
	   Thread t=new Thread(canvas);
	   t.start();
   }
}
