/*
 * Records GPS fixes into GPX track files through one background worker thread and keeps the list
 * of stored tracks. setRecording, addPoint and markSegment put commands on a shared fixed-size
 * queue. run drains that queue oldest first while holding syncObj, buffers 15-byte point records
 * and has flushBuffer append them to the current track's file. setRecording also saves the
 * recording flag for loadState to restore. Each worker loads and sorts the existing .gpx files
 * when it starts and clears the shared state when it exits.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TrackRecorder extends XmlUtils implements Runnable {

	 /**
	  * Created lazily by getInstance; startThread gives the worker thread a separate instance of
	  * its own.
	  */
	 private static TrackRecorder instance = null;
	    
	    private static final int CMD_START = 1;
	    private static final int CMD_POINT = 2;
	    private static final int CMD_STOP = 3;
	    /**
	     * Capacity of both command arrays; pending commands must stay within it between worker
	     * passes.
	     */
	    private static final int QUEUE_SIZE = 20;
	    
	    /**
	     * Changed only through setRecording, which loadState also calls with the saved value.
	     */
	    private static boolean recording = false;
	    /**
	     * Raw 15-byte point records waiting for flushBuffer; created on CMD_START and set to null
	     * when the worker exits.
	     */
	    private static ByteArrayOutputStream buffer;
	    /**
	     * Records added to buffer since the last flush; reaching 40 triggers a flush.
	     */
	    private static int pointCount;
	    /**
	     * Set by CMD_STOP so that the next point gets the segment-start bit.
	     */
	    private static boolean newSegment = false;
	    /**
	     * Counts every point since CMD_START; it is not reset by CMD_STOP.
	     */
	    private static int segmentPoints;
	    /**
	     * Stored tracks sorted by file name; non-null only while a worker is alive.
	     */
	    private static Vector tracks;
	    /**
	     * Current worker thread; run sets it to null on exit, and startThread depends on that to
	     * launch a new one.
	     */
	    private static Thread thread;
	    
	    /**
	     * Guards the queue, thread, stopRequested and tracks. run holds it except inside wait, so
	     * enqueue and getTracks block while a batch is being processed.
	     */
	    private static final Object syncObj = new Object();
	    /**
	     * Checked at the top of each worker pass; when set, the worker finishes.
	     */
	    private static boolean stopRequested;
	    /**
	     * True from the end of track loading until the worker leaves its loop.
	     */
	    private static boolean running;
	    private static int queueSize = 0;
	    /**
	     * Parallel FIFO with commandArgs: index 0 holds the oldest pending command.
	     */
	    private static int[] commandCodes = new int[QUEUE_SIZE];
	    private static Object[] commandArgs = new Object[QUEUE_SIZE];
	    
	    /**
	     * Track being recorded; paint draws its in-memory track, and flushBuffer appends to its
	     * file.
	     */
	    private static GpxFile currentTrack;
	    public static GpxFile selectedTrack;
	    
	    public static double lastLatitude = 0d;
	    public static double lastLongitude = 0d;
	    
	    public static TrackRecorder getInstance()
	    {
	        if(instance == null) {
	            instance = new TrackRecorder();
	        }
	        return instance;
	    }
	    
	    /**
	     * Sets the stop flag and notifies, so a waiting worker wakes at once, sees the flag and
	     * exits instead of waiting out its 10-second timeout.
	     */
	    public static void wakeWorker()
	    {
	        synchronized(syncObj) {
	            stopRequested = true;
	            syncObj.notifyAll();
	        }
	    }
	    
	    public static boolean isRecording()
	    {
	        return recording;
	    }
	    
	    /**
	     * Does nothing unless the state changes. The store is deleted and recreated so that it
	     * holds only the flag, which loadState reads as record 1. Turning recording on starts the
	     * worker and queues a start command. Turning it off clears the drawn track and tells the
	     * worker to stop.
	     */
	    public static void setRecording(boolean flag)
	    {
	        if (recording != flag) {
	            recording = flag;
	            try {
	                // Errors are ignored, for example when no store exists yet.
	                RecordStore.deleteRecordStore("YaMap_tracks");
	            }
	            catch (Exception exception) { }
	        } else {
	            return;
	        }

	        RecordStore recordstore = null;
	        
	        try {
	            recordstore = RecordStore.openRecordStore("YaMap_tracks", true);
	            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
	            DataOutputStream dataoutputstream;
	            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeBoolean(recording);
	            dataoutputstream.close();
	            byte abyte0[] = bytearrayoutputstream.toByteArray();
	            
	            // After a successful delete the store is empty, so addRecord creates record 1;
	            // setRecord covers a store that survived the delete.
	            if(recordstore.getNumRecords() > 0) {
	                recordstore.setRecord(1, abyte0, 0, abyte0.length);
	            } else {
	                recordstore.addRecord(abyte0, 0, abyte0.length);
	            }
	        } 
	        catch (Exception exception1) {
	            
	        } finally {
	            if (recordstore != null) {
	                try {
	                    recordstore.closeRecordStore();
	                }
	                catch (RecordStoreException recordstoreexception) {}
	            }
	        }
	        
	        if(recording) {
	            // The enqueue must come after this call: an exiting worker resets queueSize to 0,
	            // and startThread waits for that exit, so CMD_START is not wiped.
	            startThread();
	            enqueue(CMD_START, null);
	        } else {
	        
	            if(currentTrack != null) {
	                // When the worker exits, it adds currentTrack to tracks only while this field
	                // is non-null.
	                currentTrack.track = null;
	            }
	            
	            wakeWorker();
	            
	            lastLatitude = 9223372036854775807d;
	            lastLongitude = 9223372036854775807d;
	            
	        }
	    }
	    
	    
	    public static void clearSelection()
	    {
	        if(selectedTrack != null) {
	            selectedTrack.track = null;
	            selectedTrack = null;
	        }
	    }
	    
	    /**
	     * running becomes true only after the new worker has loaded its tracks. A call in that gap
	     * still reaches startThread, which then finds thread set and starts nothing.
	     */
	    public static void startIfIdle()
	    {
	        if(!running) {
	            startThread();
	        }
	    }
	    
	    /**
	     * Returns a copy so the caller can iterate while the worker changes the list, and null
	     * when no worker is running. Taking the copy waits for syncObj, so it can block until the
	     * worker finishes its current batch.
	     */
	    public static GpxFile[] getTracks()
	    {
	        if(running) {
	            
	            synchronized(syncObj) {
	            
	            GpxFile agpxfile[] = new GpxFile[tracks.size()];
	            tracks.copyInto(agpxfile);
	            
	            return agpxfile;
	            
	            }
	        
	        } else {
	            return null;
	        }
	    }
	    
	    /**
	     * Appends at index queueSize and wakes the worker; callers keep the count within
	     * QUEUE_SIZE.
	     */
	    private static void enqueue(int i, Object obj)
	    {
	        synchronized(syncObj) {
	            commandCodes[queueSize] = i;
	            commandArgs[queueSize] = obj;
	            queueSize++;
	            syncObj.notifyAll();
	        }
	    }
	    
	    /**
	     * Joins a stopping worker outside the lock, because that worker needs syncObj to run its
	     * exit code. A new thread is created only when thread is null, so a call made while a live
	     * worker is not stopping does nothing.
	     */
	    private static void startThread()
	    {
	        Thread old;
	        synchronized(syncObj) {
	            old = stopRequested ? thread : null;
	        }
	        if(old != null) {
	            try {
	                old.join();
	            } catch(InterruptedException interruptedexception) { }
	        }
	        synchronized(syncObj) {
	            if(thread == null) {
	                thread = new Thread(new TrackRecorder());
	                // Cleared before the start so the new worker does not see the old stop request
	                // and exit at once.
	                stopRequested = false;
	                thread.start();
	            }
	        }
	    }

	    /**
	     * Worker loop. Each pass drains the queue and then waits up to 10 seconds or until
	     * notified. After a stop, it flushes a session of at least two points, lists the track,
	     * and resets shared state so startThread can launch a new worker.
	     */
	    public final void run()
	    {
	        synchronized(syncObj) {
	        
	        tracks = new Vector();
	        loadTracks();
	        // Until loading ends, getTracks returns null rather than a partly built list.
	        running = true;
	        
	        int cmd;
	        Object data;
	        
	        do {
	            
	            // Checked before draining, so commands still queued when a stop arrives are
	            // dropped; queueSize is zeroed on exit.
	            if(stopRequested) {
	                break;
	            }
	            
	            // Commands are taken from the bottom of the array, so a batch queued between waits
	            // is handled oldest first.
	            while(queueSize > 0) {

	                if(queueSize > 0) {
	                    cmd = commandCodes[0];
	                    data = commandArgs[0];
	                    queueSize--;
	                    // Shifts the remaining entries down one slot. For example, with three
	                    // queued, slots 1 and 2 move to 0 and 1 and queueSize becomes 2.
	                    System.arraycopy(commandCodes, 1, commandCodes, 0, queueSize);
	                    System.arraycopy(commandArgs, 1, commandArgs, 0, queueSize);
	                    // Clears the vacated top slot so it no longer references the old argument.
	                    commandArgs[queueSize] = null;
	                } else {
	                    break;
	                }
	                    
	                // Failures in one command, Errors included, are swallowed so the worker keeps
	                // serving the queue.
	                try {
	                    
	                    switch(cmd) {
	                        case CMD_START:
	                            pointCount = 0;
	                            buffer = new ByteArrayOutputStream(2048);
	                            // Each start resets the counters and creates a new GpxFile, so
	                            // later flushes write to that track's file rather than the
	                            // previous one.
	                            currentTrack = new GpxFile(GpxFile.currentTimestamp());
	                            newSegment = false;
	                            segmentPoints = 0;
	                            break;
	                        case CMD_POINT:
	                            if(data != null) {
	                                byte abyte0[] = (byte[])data;
	                              
	                                // Rebuilds the fix from the float bits that addPoint stored at
	                                // offsets 0 and 4.
	                                GeoPoint geopoint = new GeoPoint(Float.intBitsToFloat(MiscUtil.readInt(abyte0, 0)), 
	                                		Float.intBitsToFloat(MiscUtil.readInt(abyte0, 4)));
	                                if(newSegment) {
	                                	// Flag the point as the start of a new segment
	                                    MiscUtil.writeLong(MiscUtil.readLong(abyte0, 8) | 0x80000000000000L, abyte0);
	                                    newSegment = false;
	                                    currentTrack.endSegment();
	                                }
	                                
	                                currentTrack.addPoint(Mercator.toPoint(geopoint));
	                                
	                                segmentPoints++;
	                                // Always true here, because addPoint is the only source of
	                                // CMD_POINT and it always sends 15-byte arrays.
	                                if(abyte0.length > 0) {
	                                    buffer.write(abyte0);
	                                    pointCount++;
	                                    // During recording, records are written to the file in
	                                    // batches of 40 (600 bytes).
	                                    if(pointCount >= 40) {
	                                        flushBuffer();
	                                    }
	                                }
	                                
	                            }
	                            
	                            break;
	                        case CMD_STOP:
	                            
	                            // A stop with no points since the start does nothing. Because
	                            // segmentPoints keeps counting across stops, any stop after two
	                            // points flushes.
	                            if(segmentPoints > 0) {
	                                newSegment = true;
	                                
	                                if(segmentPoints > 1) {
	                                    flushBuffer();
	                                }
	                                
	                            }
	                            
	                            break;
	                    }
	                    
	                } catch(Exception exception2) {
	                    
	                } catch(Error error2) {
	                    
	                }
	            }
	            
	            try {
	                // Releases syncObj while waiting; enqueue's notifyAll, wakeWorker or the
	                // 10-second timeout ends the wait, and the loop then re-checks stopRequested.
	                syncObj.wait(10000L);
	            } catch(Exception exception3) {
	                
	            }
	            
	        } while(true);
	        
	        running = false;

	        // A session with fewer than two points is neither flushed nor listed, and its buffered
	        // bytes are dropped.
	        if(segmentPoints > 1) {
	            
	            if(pointCount > 0) {
	                flushBuffer();
	            }
	            
	            if(currentTrack.track != null) {
	                tracks.addElement(currentTrack);
	            }
	            
	        }
	        
	        try {
	            // Throws, and the exception is ignored, when no CMD_START ran this session and
	            // buffer is still null.
	            buffer.close();
	        } catch(Exception exception4) {
	            
	        }
	        
	        // Reset so that startThread sees the worker gone and the next worker starts with an
	        // empty queue.
	        buffer = null;
	        tracks = null;
	        thread = null;
	        queueSize = 0;

	        }
	    }
	    
	    /**
	     * Lists the tracks directory under the storage root and loads each entry whose name
	     * contains .gpx, dropping the last four characters for the GpxFile name (run1.gpx becomes
	     * run1). A file that fails to load is skipped, and the list stays empty if the directory
	     * cannot be opened. sortTracks takes the same lock again, which Java monitors allow.
	     */
	    private static void loadTracks()
	    {
	    	synchronized(syncObj) {
	    		
	        tracks = new Vector();
	        FileConnection fileconnection = null;
	        
	        try {
	            
	            fileconnection = (FileConnection)Connector.open((new StringBuffer()).append(AppStorage.getInstance().rootUri).append("tracks/").toString());
	            Enumeration enumeration = fileconnection.list();
	            
	            while(enumeration.hasMoreElements()) {
	                
	            	String s;
	                if((s = (String)enumeration.nextElement()).indexOf(".gpx") != -1) {
	                    
	                    try {
	                        
	                        GpxFile gpxfile1 = new GpxFile(s.substring(0, s.length() - 4));
	                        gpxfile1.readTrack(false);
	                        tracks.addElement(gpxfile1);
	                    } catch(Exception exception3) {
	                        
	                    }
	                    
	                }
	            }
	            
	        } catch(Exception exception4) {
	            
	        } finally {
	            
	            try {
	                // Throws, and the exception is ignored, when Connector.open failed and
	                // fileconnection is still null.
	                fileconnection.close();
	            } catch(Exception exception1) {
	                
	            }
	        }
	        
	        sortTracks();
	    	}
	    }

	    /**
	     * Not synchronized; tracks is null when no worker is alive, so call this only while one
	     * is.
	     */
	    public static void removeTrack(GpxFile track)
	    {
	        tracks.removeElement(track);
	    }
	    
	    /**
	     * Selection sort into a new Vector: each pass finds the smallest remaining fileName and
	     * moves it across, so the list ends up ascending. Names are compared character by
	     * character and the first difference decides. A name that is a proper prefix of the
	     * current minimum wins, so track1 comes before track10. Equal names keep their order.
	     */
	    public static void sortTracks()
	    {
	        synchronized(syncObj) {
	        
	        Vector found = new Vector();
	        
	        while(tracks.size() > 0) {
	            int k = 0;
	            String s = ((GpxFile)tracks.elementAt(0)).fileName;
	            
	            for(int l = 1; l < tracks.size(); l++) {
	                String s1 = ((GpxFile)tracks.elementAt(l)).fileName;
	                
	                for(int i1 = 0; i1 < s.length() && i1 < s1.length(); i1++) {
	                    char c = s.charAt(i1);
	                    char c1 = s1.charAt(i1);
	                    
	                    if(c < c1) {
	                        break;
	                    }
	                    
	                    if(c > c1) {
	                        k = l;
	                        s = s1;
	                        break;
	                    }
	                    
	                    // All characters of s1 matched and s1 is the shorter name, so it is a
	                    // prefix of s and sorts first.
	                    if(i1 == s1.length() - 1 && s1.length() < s.length()) {
	                        k = l;
	                        s = s1;
	                        break;
	                    }
	                }
	            }
	            
	            found.addElement((GpxFile)tracks.elementAt(k));
	            tracks.removeElementAt(k);
	        }
	        
	        tracks = found;
	    	}
	    }

	    /**
	     * Ends the current segment while recording stays on: the worker handles CMD_STOP by
	     * setting newSegment, so the next point starts a new trkseg in the file.
	     */
	    public static void markSegment()
	    {
	        if(recording) {
	            enqueue(CMD_STOP, null);
	            lastLongitude = 0.0d;
	            lastLatitude = 0.0d;
	        }
	    }
	    
	    /**
	     * Ignored unless recording. Packs a fix into a 15-byte record: latitude and longitude as
	     * float bits at offsets 0 and 4, then one long, read back at offset 8. That long holds the
	     * timestamp in whole seconds in its low bits, horizontal accuracy in bits 36-45 and
	     * vertical accuracy in bits 46-54. Bit 55 is left free for the worker's segment flag.
	     */
	    public static void addPoint(double latitude, double longitude, long timestamp, int horizAccuracy,
	        int vertAccuracy)
	    {
	        if(recording) {
	            byte data[] = new byte[15];
	            MiscUtil.writeInt(Float.floatToIntBits((float)latitude), data, 0);
	            MiscUtil.writeInt(Float.floatToIntBits((float)longitude), data, 4);
	            
	            // The clamp keeps each value inside its bit field: a horizontal accuracy of 1500
	            // is stored as 1023, and -3 as 0.
	            if(horizAccuracy < 0) {
	                horizAccuracy = 0;
	            } else if(horizAccuracy > 1023) {
	                horizAccuracy = 1023;
	            }
	            
	            if(vertAccuracy < 0) {
	                vertAccuracy = 0;
	            } else if(vertAccuracy > 360) {
	                vertAccuracy = 360;
	            }
	            
	            // Example: a timestamp of 5432100 ms stores 5432; flushBuffer later writes
	            // 5432000, so the milliseconds are lost.
	            MiscUtil.writeLong((long)vertAccuracy << 46 & 0x7fc00000000000L | (long)horizAccuracy << 36 & 0x3ff000000000L |
	                timestamp / 1000L, data);
	            
	            enqueue(CMD_POINT, data);
	        }
	    }

	    /**
	     * Appends the buffered records to the current track's GPX file and ends every call with
	     * the closing segment, track and gpx tags, so the file stays well-formed between flushes.
	     * A new file gets a header and opening tags first. An existing file is reopened just
	     * before its closing tags so that those tags are overwritten. The buffer is reset even
	     * when writing fails, so that batch is lost.
	     */
	    private static void flushBuffer()
	    {
	        // Cleared first so the 40-record count restarts even if the write fails.
	        pointCount = 0;

	        if(buffer != null) {
	            byte abyte0[] = buffer.toByteArray();

	            try {
	                
	            	GpxFile gpxfile1 = TrackRecorder.currentTrack;
	            	byte abyte1[] = abyte0;
	            
	                FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append(AppStorage.getInstance().rootUri).append("tracks/").toString());	

	                try {
	                    // Creates the tracks directory on first use.
	                    if(!fileconnection.exists()) {
	                        fileconnection.mkdir();
	                    }
	                }
	                finally {
	                    try {
	                        fileconnection.close();
	                    }
	                    catch(Exception exception2) { }
	                }
	                
	                FileConnection fileconnection1 = (FileConnection)Connector.open(GpxFile.trackPath(gpxfile1.fileName));
	                OutputStream outputstream = null;
	                
	                try {
	                    if(!fileconnection1.exists()) {
	                        fileconnection1.create();
	                        outputstream = fileconnection1.openOutputStream();
	                        gpxfile1.writeHeader(outputstream);
	                        outputstream.write("\n<trk>".getBytes());
	                        outputstream.write("\n<trkseg>".getBytes());
	                    } else {
	                        
	                        // 10 + 14 = 24 bytes, exactly the closing tags this method writes
	                        // last; the file must still end with them.
	                        int k = "\n</trkseg>".length() + "\n</trk>\n</gpx>".length();
	                        outputstream = fileconnection1.openOutputStream(fileconnection1.fileSize() - k);
	                    }
	                    
	                    if(abyte1 != null) {
	                        // Only whole records are written; trailing bytes short of 15 are
	                        // ignored.
	                        int j = abyte1.length / 15;
	                        StringBuffer stringbuffer = new StringBuffer();
	                        int i = 0;
	                        
	                        for(int l = 0; l < j; l++) {
	                            
	                            try {
	                                
	                                int i1 = MiscUtil.readInt(abyte1, i);
	                                int j1 = MiscUtil.readInt(abyte1, i + 4);
	                                
	                                long l1;
	                                // The low 32 bits hold seconds; multiplying by 1000 gives
	                                // milliseconds again.
	                                long l2 = ((l1 = MiscUtil.readLong(abyte1, i + 8)) & 0xffffffffL) * 1000L;
	                                
	                                // Unpacks horizontal accuracy from bits 36-45 and vertical
	                                // accuracy from bits 46-54, as addPoint packed them.
	                                int k1 = (int)(l1 >>> 36 & 1023L);
	                                int k2 = (int)(l1 >>> 46 & 0x1ffL);
	                                
	                                if((l1 & 0x80000000000000L) != 0L) { // segment start
	                                    outputstream.write("\n</trkseg>".getBytes());
	                                    outputstream.write("\n<trkseg>".getBytes());
	                                }
	                                
	                                stringbuffer.setLength(0);
	                                GpxFile.appendTrkpt(i1, j1, l2, k1, k2, stringbuffer);
	                                outputstream.write(stringbuffer.toString().getBytes());
	                            }
	                            catch(Exception exception3) {
	                                exception3.printStackTrace();
	                            }
	                            
	                            // Advances by 15 even after a failed record, so the following
	                            // records stay aligned.
	                            i += 15;
	                        }
	                    }
	                    
	                    // These closing tags are written on every flush; the next flush overwrites
	                    // the same 24 bytes.
	                    outputstream.write("\n</trkseg>".getBytes());
	                    outputstream.write("\n</trk>\n</gpx>".getBytes());
	                }
	                finally {
	                    
	                    try {
	                        outputstream.close();
	                    } catch(Exception exception4) {
	                        
	                    }
	                    
	                    try {
	                        fileconnection1.close();
	                    } catch(Exception exception5) {
	                        
	                    }
	                }
	            } catch(SecurityException exception6) {
	                exception6.printStackTrace();
	            } catch(IOException exception7) {
	                exception7.printStackTrace();
	            }
	            // Runs after success and after a caught SecurityException or IOException.
	            buffer.reset();
	        }
	    }

	    
	    /**
	     * Returns -2 when the first name found is error. When token_result is present and not 2,
	     * it clears the stored token and returns that value. It returns the result element's
	     * number plus 10 (3 gives 13) and -1 on any exception. Otherwise it returns the
	     * token_result value 2 when that attribute was seen, else -1. A token element's text is
	     * saved through AuthManager.
	     */
	    public static int parseUploadResponse(byte[] abyte0)
	    {
	        XmlParser xmlparser = createParser(abyte0);
	        int i = -1;
	        
	        if(xmlparser != null) {
	            
	            try {
	                String s = findFirstText(xmlparser);
	                
	                if(s.compareTo("error") == 0) {
	                    return -2;
	                }
	                
	                if(s.compareTo("uploadtrack") == 0) {
	                    int j = xmlparser.attributeCount;
	                    for(int l = 0; l < j; l++) {
	                        String s1 = xmlparser.getAttributeName(l);
	                        if(s1.equals("token_result") && (i = Integer.parseInt(xmlparser.getAttributeValue(l))) != 2) {
	                            AuthManager.setToken("");
	                            return i;
	                        }
	                    }
	                    
	                    // Loops over the names returned by findTextUntil until it returns null; a
	                    // token met before result has already been saved when result returns.
	                    s = findTextUntil(s, xmlparser);
	                    while(s != null) {
	                        
	                        if(s.compareTo("token") == 0) {
	                            String s2 = readTextAfter(xmlparser);
	                            AuthManager.setToken(s2);
	                        }
	                        
	                        if(s.compareTo("result") == 0) {
	                            return Integer.parseInt(readTextAfter(xmlparser)) + 10;
	                        }
	                        s = findTextUntil("uploadtrack", xmlparser);
	                    }

	                }
	            } catch(Exception exception2) {
	                return -1;
	            }
	        }
	        
	        return i;
	    }

	    
	    public static boolean hasTrackData()
	    {
	        if((currentTrack != null && currentTrack.track != null) || (selectedTrack != null && selectedTrack.track != null)) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	    
	    /**
	     * Draws the selected track first and the recording track second, so the recording track
	     * lies on top; the two longs are passed to draw unchanged.
	     */
	    public static void paint(Graphics graphics, long l, long l1)
	    {
	        if(selectedTrack != null && selectedTrack.track != null) {
	            selectedTrack.track.draw(graphics, l, l1, 0x6464ff);
	        }
	        
	        if(currentTrack != null && currentTrack.track != null) {
	            currentTrack.track.draw(graphics, l, l1, 0xa44bbd);
	        }
	    }
	    
	    /**
	     * Restores the saved flag through setRecording. While recording is still false, a saved
	     * true starts the worker and a new track, and a saved false changes nothing. Errors, such
	     * as a missing or unreadable record, are ignored.
	     */
	    public static void loadState()
	    {
	        RecordStore recordstore = null;
	        
	        try {
	            
	            recordstore = RecordStore.openRecordStore("YaMap_tracks", true);
	            int i = 0 != recordstore.getNumRecords() ? 1 : 0;
	            
	            if(i != 0) {
	                byte abyte0[] = recordstore.getRecord(1);
	                DataInputStream datainputstream;
	                setRecording((datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0))).readBoolean());
	                datainputstream.close();
	            }
	            
	        } catch(Exception exception) {
	            
	        } finally {
	            
	            if(recordstore != null) {
	                try {
	                    recordstore.closeRecordStore();
	                }
	                catch(RecordStoreException recordstoreexception1) { }
	            }
	        }
	    }
}
