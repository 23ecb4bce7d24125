/*
 * Runs the MIDlet lifecycle and a static switch between two service states held in the started
 * flag. startApp creates the shared midlet and NetworkWorker on its first call and shows the map
 * canvas. resumeServices sets the flag, cancels network work and clears selections, markers and
 * location tracking. suspendServices clears the flag, puts the worker online and re-requests
 * startup data, points and users. Both end by reloading tiles and refreshing commands, and each
 * returns early if the flag already has its target value.
 */
package yandexmaps;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AppConfig;
import unnamed.OperatorContacts;
import unnamed.PoiManager;
import unnamed.MapCanvas;
import unnamed.StartupConfig;
import unnamed.ClubMoodManager;
import unnamed.CellLocationTracker;
import unnamed.MapScreen;
import unnamed.NetworkWorker;
import unnamed.FormManager;
import unnamed.ContactsManager;
import unnamed.MapMarkers;
import unnamed.BackgroundTask;
import unnamed.Images;
import unnamed.MapControl;

public class YandexMapsMidlet extends MIDlet {
   public static YandexMapsMidlet midlet;
   public static NetworkWorker mainController;
   /**
    * False at launch; while true, start() leaves the worker offline and canUseSession defers to
    * the offline dialog.
    */
   public static boolean started = false;
   
   public static boolean isStarted() {
      return started;
   }
   
   /**
    * Returns true without asking whenever the flag is false; otherwise
    * NetworkWorker.showOfflineDialog decides, so startApp must have created mainController first.
    */
   public static boolean canUseSession() {
      if(!started)
         return true;
      return mainController.showOfflineDialog();
   }
   
   public static void suspendServices() {
      if(!started)
         return;
      started = false;
      MapScreen.getInstance().endLoading((byte) 4);
      mainController.setOnline();
      StartupConfig ss = StartupConfig.getInstance();
      ss.requestStartup();
      // The canvas repaint is requested only when StartupConfig reports that it is not started.
      if(!StartupConfig.isStarted())
         MapCanvas.getInstance().requestRepaint();
      if(PoiManager.isInstantiated())
         PoiManager.getInstance().requestPoints();
      if(ClubMoodManager.isCreated())
         ClubMoodManager.getInstance().refreshUsers();
      Images.getInstance().reloadTiles();
      FormManager.instance.refreshCommands();
   }
   
   public static void resumeServices() {
      if(started)
         return;
      started = true;
      mainController.cancelAll();
      MapScreen.getInstance().startLoading((byte) 4);
      if(AppConfig.operatorIndex == 1)
         OperatorContacts.reset();
      
      if(PoiManager.isInstantiated()) {
         PoiManager.getInstance();
         PoiManager.notifyUpdate();
      }
      // reset selected objects
      MapControl.instance.deselect(-1);
      if(CellLocationTracker.locationEnabled) {
         CellLocationTracker.getInstance().stopLocation();
      }
      // remove contacts markers
      if(AppConfig.operatorIndex == 0 && ContactsManager.getInstance().clearSelection())
         MapMarkers.getInstance().removeType((byte) 0);
      // remove club people markers
      if(ClubMoodManager.isCreated())
         ClubMoodManager.getInstance().clearUsers();
      Images.getInstance().reloadTiles();
      FormManager.instance.refreshCommands();
   }
   
   /**
    * Called when the splash screen is done. The NetworkWorker starts offline; it goes online here
    * unless the program is in offline mode.
    */
   public final void start() {
      if(!started)
         mainController.setOnline();
   }
   
   public final void showScreen(Displayable screen) {
      Display disp = Display.getDisplay(this);
      disp.setCurrent(screen);
   }
   
   public void destroyApp(boolean arg0) {
      // destroyApp blocks until this task completes.
      BackgroundTask saver = new BackgroundTask(1);
      saver.awaitCompletion(true);
   }
   
   public void pauseApp() {
      AppConfig.flushStore();
   }
   
   public void startApp() {
      // startApp can run again after pauseApp, so the midlet and worker are created only on the
      // first call and reused afterwards.
      if(midlet == null) {
         midlet = this;
         mainController = new NetworkWorker();
      }
      MapCanvas mc = MapCanvas.getInstance();
      Display.getDisplay(this).setCurrent(mc);
   }
}
