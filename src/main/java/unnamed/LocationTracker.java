/*
 * Runs one background worker that drives a location provider through a small state machine. A
 * start request brings the provider up, at most once per process, and moves to state 2; a stop
 * request notifies the listener and returns to state 0. Every state change and the worker's loop
 * hold the static stateLock, and each change notifies it so the worker wakes before its timed wait
 * ends. Fixes come either through a registered LocationAdapter or, when registering fails, by
 * polling getLocation about once a second.
 */
package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;

public final class LocationTracker implements Runnable {
   private LocationProvider locationProvider;
   private LocationCallback listener;
   private int state = 0;
   /**
    * Set to 1 while a LocationAdapter is registered and to 0 when registration failed. run polls
    * getLocation only when this is 0.
    */
   private int timeoutCounter;
   private Thread thread;
   private static final Object stateLock = new Object();
   private static final Object threadLock = new Object();
   private boolean stopRequested = false;
   private boolean gotLocation;
   /**
    * Static, so the provider starts at most once per process; later start requests go straight to
    * state 2.
    */
   private static boolean started;
   private static volatile LocationTracker instance;
   private LocationAdapter locationListener;

   private LocationTracker(LocationCallback listener) {
      started = false;
      this.listener = listener;
   }

   public static void init(LocationCallback listener) {
      synchronized(stateLock) {
         if (instance == null) {
            instance = new LocationTracker(listener);
         }

      }
   }

   public static void start() {
      if (instance != null) {
         instance.setState(1);
      }
   }

   public static void stop() {
      if (instance != null) {
         instance.setState(3);
      }
   }

   public static void shutdown() {
      if (instance != null) {
         synchronized(stateLock) {
            instance.stopRequested = true;
            stateLock.notify();
         }

      }
   }

   /**
    * Creates the worker thread lazily, then applies the new state. A start (1) while in state 2,
    * or a stop (3) while in state 0, is ignored, so repeated calls neither restart nor re-stop the
    * provider.
    */
   private void setState(int newState) {
      synchronized(threadLock) {
         if (thread == null) {
            thread = new Thread(this);
            thread.start();
         }
      }

      synchronized(stateLock) {
         if ((state != 2 || newState != 1) && (state != 0 || newState != 3)) {
            state = newState;
            stateLock.notify();
         }
      }
   }

   public final void run() {
      synchronized(stateLock) {
         while(!stopRequested) {
            // Default pause between loop passes, in ms. The polling branch shortens it to keep a
            // roughly one-second cadence.
            int waitTime = 1000;
            switch(this.state) {
            case 1:
               if (this.state != 2) {
                  if (started) {
                     this.state = 2;
                  } else if (this.startLocationProvider(this.state)) {
                     started = true;
                     this.state = 2;
                  } else {
                     this.state = 0;
                  }

                  if (this.listener != null && this.state == 2) {
                     try {
                        this.listener.onStatus(0);
                     } catch (Exception e) {
                     } catch (Error e) {
                     }
                  }
               }
               break;
            case 2:
               if (this.timeoutCounter != 0) {
                  break;
               }

               // Reached only when no adapter is registered. It polls with a 1 s timeout, skips
               // fixes carrying the Location.MTE_CELLID bit, and hands the rest to the adapter as
               // if the provider had pushed them.
               long startTime = System.currentTimeMillis();

               try {
                  Location location = this.locationProvider.getLocation(1);
                  if (location != null && location.isValid() && this.listener != null && (location.getLocationMethod() & 8) != 8) {
                     this.locationListener.locationUpdated(this.locationProvider, location);
                  }
               } catch (SecurityException e) {
                  try {
                     this.listener.onStatus(1);
                  } catch (Exception e1) {
                  } catch (Error e1) {
                  }

                  this.state = 0;
               } catch (Exception e) {
                  this.listener.turnOff();
               }

               // Subtracts the poll's duration from the 1 s period: a 300 ms poll then waits 700
               // ms, and a poll over 1000 ms waits only 50 ms.
               long elapsed = System.currentTimeMillis() - startTime;
               if (elapsed > 1000L) {
                  waitTime = 50;
               } else {
                  waitTime = (int)(1000L - elapsed);
               }
               break;
            case 3:
               if (this.listener != null) {
                  try {
                     this.listener.stop();
                  } catch (Exception e) {
                  } catch (Error e) {
                  }
               }

               this.state = 0;
            }

            try {
               // Waiting releases stateLock, which lets setState and shutdown change the state and
               // wake the worker early.
               stateLock.wait((long)waitTime);
            } catch (Exception e) {
            }
         }
      }

      synchronized(threadLock) {
         thread = null;
      }
   }

   /**
    * Gets a provider with default Criteria if none exists, then registers a new LocationAdapter
    * with a 1 s interval. If that throws anything but SecurityException, it retries with interval
    * -1, the provider default. If the retry fails too, timeoutCounter stays 0 so run polls
    * instead. A start request (1) that fails reports status 1 for a SecurityException and status 2
    * for a failure getting the provider.
    */
   private boolean startLocationProvider(int requestedState) {
      boolean result = false;
      this.gotLocation = false;

      try {
         if (this.locationProvider == null) {
            this.locationProvider = LocationProvider.getInstance(new Criteria());
         }

         try {
            this.locationProvider.setLocationListener(this.locationListener = new LocationAdapter(this), 1, 1, 3);
            this.timeoutCounter = 1;
         } catch (SecurityException e) {
            this.notifyError(requestedState);
            this.state = 0;
            return false;
         } catch (Exception e) {
            try {
               this.locationProvider.setLocationListener(this.locationListener = new LocationAdapter(this), -1, 1, 3);
               this.timeoutCounter = 1;
            } catch (SecurityException e1) {
               this.notifyError(requestedState);
               this.state = 0;
               return false;
            } catch (Exception e1) {
               this.timeoutCounter = 0;
            }
         }

         result = true;
      } catch (SecurityException e) {
         this.notifyError(requestedState);
         this.state = 0;
      } catch (Exception e) {
         if (this.listener != null && requestedState == 1) {
            try {
               this.listener.onStatus(2);
            } catch (Exception e1) {
            } catch (Error e1) {
            }
         }
      } catch (Error e) {
         if (this.listener != null && requestedState == 1) {
            try {
               this.listener.onStatus(2);
            } catch (Exception e1) {
            } catch (Error e1) {
            }
         }
      }

      return result;
   }

   private void notifyError(int requestedState) {
      if (this.listener != null && requestedState == 1) {
         try {
            this.listener.onStatus(1);
         } catch (Exception e) {
         } catch (Error e) {
         }
      }

   }

   /**
    * Package-level accessors to the shared lock and private fields. setGotLocation returns the
    * value it stores.
    */
   static Object getLock() {
      return stateLock;
   }

   static int getState(LocationTracker tracker) {
      return tracker.state;
   }

   static LocationCallback getListener(LocationTracker tracker) {
      return tracker.listener;
   }

   static boolean setGotLocation(LocationTracker tracker, boolean value) {
      tracker.gotLocation = value;
      return value;
   }

   static boolean isGotLocation(LocationTracker tracker) {
      return tracker.gotLocation;
   }
}
