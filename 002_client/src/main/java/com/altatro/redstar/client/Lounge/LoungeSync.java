/*
 * Keeps a queue of lounge entries (game screens and ad banners) in step between the server, the
 * record store and the screen. readTasks turns a server list into compact records that are queued
 * in queueTypes and queueData and stored per entry. run, on a worker started from tick, turns
 * queued entries into task objects added to tasks and savedNames under the object lock. tick drops
 * finished tasks, picks the next ready one as active, schedules ads and starts the worker, and
 * paintActive draws the active screen. Tournament mode skips the queue and shows one named banner
 * at a time, started by startTournament and ended by finishTournament.
 */
package com.altatro.redstar.client.Lounge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.altatro.redstar.client.core.mp.Connection;
import com.altatro.redstar.client.extra.RecordStore;

final class LoungeSync implements Runnable {	
	Connection connection;
	GameState owner;
	
	/**
	 * Timeout given to each new GameScreen task; readTasks overwrites it with the first int of a
	 * server list.
	 */
	long pollTimeout = 30000;
	/**
	 * Timeout given to each new AdBanner task; readTasks overwrites it with the second int of a
	 * server list.
	 */
	long retryDelay = 30000;
	int pendingIndex = 0;
	int failureCount = 0;
	
	int sessionId;
	int userId;
	/**
	 * True while the active task is a game screen (kind 0); cleared whenever the active slot is
	 * released.
	 */
	public boolean busy = false;
	
	String pendingName;
	
	boolean tournamentMode = false;
	/**
	 * Set while an ad banner is active or a tournament starts; paintActive draws nothing while it
	 * is set.
	 */
	boolean waiting = false;
	
	AdBanner activeTask;
	
	public String currentName;
	public String currentTitle;
	public String currentInfo;
	
	int adCount = 0;
	/**
	 * adCount counts failed ad requests in the current round; after maxAds failures, retries stop
	 * until adInterval has passed since lastAdTime.
	 */
	int maxAds = 3;
	long lastAdTime = 0;
	long adInterval = 60000;
	AdBanner pendingAd;
	
	String listKey = "addnames";
	/**
	 * The markers "2" and "3" stand for ad requests and have no queueData record; other ids are
	 * paired with queueData elements in the same relative order, found through dataIndex.
	 */
	Vector queueTypes = new Vector();
	Vector queueData = new Vector();
	/**
	 * Parallel to tasks: element i is the id of tasks element i, so tick, run and clearTasks
	 * change both together.
	 */
	Vector savedNames = new Vector();
	Vector tasks = new Vector();
	int activeIndex = -1;
		
	/**
	 * Set by tick before it starts a worker and cleared at the end of run, so two workers do not
	 * start at once.
	 */
	boolean running = false;
	boolean cancelled = false;
	
	long pollDelay = 5000;
	long lastPoll = 0;
	
	boolean enabled = true;
	 
    public LoungeSync(Connection connection, GameState owner, int sessionId, int userId) {
        this.owner = owner;
        this.connection = connection;
		this.sessionId = sessionId;
        this.userId = userId;
		loadNames();
		
    }
	
	/**
	 * Reads pollTimeout, retryDelay and a byte count, then rewrites each entry as a record: type,
	 * an extra 0 byte for type 1, the two strings, a 0 byte, the version as one byte, and for type
	 * 0 the parameter names. Each record is queued and stored under the id plus "Data" so
	 * loadNames can restore it. A read error ends the loop and keeps the entries already queued.
	 */
	final void readTasks(DataInputStream dis)
	{ 
	  
      try{
	       pollTimeout = dis.readInt();
		   retryDelay = dis.readInt();
		   byte taskCount = dis.readByte();
		   int i = 0;
		   while (i < taskCount)
		   {
             ByteArrayOutputStream os = new ByteArrayOutputStream();
             DataOutputStream dos= new DataOutputStream(os);

            byte type = dis.readByte();
            String subID = Connection.normalize(dis.readUTF());
            String str2 = dis.readUTF();
            String str3 = dis.readUTF();
            int latestVer = dis.readInt();

            dos.writeByte(type);
            if (type == 1)
            {
               dos.writeByte(0);
            }
            dos.writeUTF(str2);
            dos.writeUTF(str3);
            dos.writeByte(0);
            // writeByte keeps only the low 8 bits, so a version of 300 is stored as 44.
            dos.writeByte(latestVer);

            if (type == 0)
            {
               byte paramCount = dis.readByte();
              dos.writeByte(paramCount);
              String[] paramNames = new String[paramCount];
       
              int i4 = 0;
              	while(i4 <paramCount)
               {
	               paramNames[i4] = Connection.normalize(dis.readUTF());
	               dos.writeUTF(paramNames[i4]);
	               i4++;
                    }
	            queueTypes.addElement(subID);
             }
            else if (type == 1)
			{
              queueTypes.addElement(subID);
            }
            queueData.addElement(os.toByteArray());
            RecordStore.write(new StringBuffer().append(subID).append("Data").toString(), os.toByteArray(), false);
            i++;
            }

	     }catch(Throwable err) {} 
	  
	}
	/**
	 * Sends a request tagged 0xE5, then 2 when history is set or 1 otherwise, then the id; errors
	 * are ignored.
	 */
	final void sendRequest(String adId, boolean history)
	{

	   try{
	      ByteArrayOutputStream os = new ByteArrayOutputStream();
          DataOutputStream dos= new DataOutputStream(os);
          dos.writeByte(0xE5);
          dos.writeByte(history ? 2 : 1);
          dos.writeUTF( adId );
          connection.send( os.toByteArray(), 1);
        }catch(Throwable err) {} 
   }

	/**
	 * Setting cancelled makes tick return at once and the worker loop exit at its next entry; the
	 * connection is cancelled only when a worker is running and its state is not 0.
	 */
	final synchronized void cancelAll()
	{

	  tasks.removeAllElements();
	  activeTask = null;
	  cancelled = true;
	  if ( running )
	  {
	    if (connection.getState() != 0){
	     connection.cancel();}	    
	  }
	}
	
     final synchronized void clearTasks()
	 {
		 int j = tasks.size();		
		 int i = 0;
		 while ( i < j )
		 {
		   GameCanvas task = (GameCanvas) tasks.elementAt(i);
		   task.release();
		   i++;
		 }
		 
		 tasks.removeAllElements();
		 savedNames.removeAllElements();
		 saveNames();
		 activeIndex = -1;
		 waiting = false;
		 busy = false;
		 
	 }
	 
	 /**
	  * Stores a count byte and the ids under listKey, then reports the list to the server; the
	  * report is still sent if storing fails.
	  */
	 private void saveNames()
	{
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos= new DataOutputStream(os);

		 dos.writeByte(savedNames.size());
		 int i = 0;
		 while ( i < savedNames.size())
		 {
			 dos.writeUTF((String) savedNames.elementAt(i));
			 i++;
		 }
		
		  RecordStore.write(listKey, os.toByteArray(), false);
		 
		}catch(Throwable err) {}
		saveSentNames();
		
	}
	 
	 /**
	  * Queues an ad marker first when ads are on, then each saved id whose Data record still
	  * exists, together with its bytes. savedNames stays empty here until run rebuilds the tasks.
	  */
	 private void loadNames()
	{
		try
		{
			
			if(connection.adsEnabled)
			{
				queueTypes.addElement("3");
			}
			DataInputStream rs;
			 rs = RecordStore.read(listKey);
			if (rs != null)
			{

			  byte taskCount = rs.readByte();
			  int i = 0;  
			 while (i < taskCount)
			 {
			   String subID = rs.readUTF();
               DataInputStream rs2 = RecordStore.read(new StringBuffer().append(subID).append("Data").toString());
			   if (rs2 != null)
			      { 
			      queueTypes.addElement(subID);

                 byte[] data = new byte[rs2.available()];
				 rs2.read(data);
  			     queueData.addElement(data);
			     }

			  i++;
			  }

			}
		}catch (Throwable err) {}

		// No worker starts until entries are queued, so the empty list is reported here instead.
		if (queueTypes.size() == 0)
		{
		  saveSentNames();
		}
	}

	/**
	 * Returns at once while cancelled, and until pollDelay has passed since the first call stamped
	 * lastPoll. After that it advances the tournament banner or picks or rotates the active task,
	 * starts an ad round when adInterval has passed, and then starts a worker if work is queued.
	 */
	final synchronized void tick()
	{
        if (cancelled)
		{
		  return;
		}
		if (lastPoll == 0)
		{
	      lastPoll = System.currentTimeMillis();
		}
		if ((lastPoll + pollDelay) > System.currentTimeMillis()){
		  return;
		}
		if ( tournamentMode )
		{
		  // While no name waits or the banner is being dismissed, the banner is ticked here. Once
		  // it reports not ready it is dropped, and tournament mode ends unless a new name has
		  // arrived.
		  if ((pendingName == null) || (activeTask != null && activeTask.skipFade))
		  {
		    activeTask.tick();

		    if (activeTask.ready == false && activeTask.skipFade)
			{		
			waiting = false;
				if ( pendingName == null)
			  {
			     tournamentMode = false;
			  }
			  activeTask = null;
			  System.gc();
			}
		  }
		  else
		  {
		    // Thread.run without start executes run in the calling thread, so the banner is built
		    // here while the lock is held.
		    new Thread(this).run();
		  }
		  return;
		}
		else
		{
			if ( activeIndex == -1)
			{
				if (enabled)
		        { 
			  int j = tasks.size();
			  int i = 0;	
					// Finished tasks are removed from both lists at the same index, and i-- makes
					// the scan revisit that slot. The first ready task becomes active, and
					// returning skips ad scheduling and the worker start for this tick.
					while (i < j) {
			     
                  GameCanvas task = (GameCanvas) tasks.elementAt(i);
				  if (task.isFinished())
				  {

			         task.release();
					 savedNames.removeElementAt(i);
             		 tasks.removeElementAt(i);
		             saveNames();
					 activeIndex = -1;
		             waiting = false;
		             busy = false;
				     currentName = null;
	                     currentTitle = null;
	                     currentInfo = null;
					 j--;
					i--;
					}
				  else if (task.ready)
				  {
				    currentName = task.name;
						if (currentName != null && currentName.length() == 0) 
					   {
					    currentName = null;
					   }
					   currentTitle = task.title;
					   currentInfo = task.info;
					  activeIndex = i;
 					  // A kind 0 screen is painted by paintActive; a kind 1 banner is held in
 					  // activeTask with waiting set, so paintActive skips it.
 					  if ( task.kind == 0 )
					  {
					   busy = true;
					     waiting = false;
					  }
					   else if (task.kind == 1)
					   {
					    activeTask  =  (AdBanner)task;
                        busy = false;
                        waiting = true;
					   }
					   else
					   {
					      return;
					   } 
					   return;
				  } 
					  i++;               
			}
			}
			}
			else
			{
				GameCanvas task = (GameCanvas) tasks.elementAt(activeIndex);
				if (task.isFinished())
				{
				  long sy = System.currentTimeMillis();
				   task.release();
				   tasks.removeElementAt(activeIndex);
				   savedNames.removeElementAt(activeIndex);
                    saveNames();
				   activeIndex = -1;
					waiting = false;
		            busy = false;
				}
				else if (task.ready == false)
				{
		         long sy = System.currentTimeMillis();
				 waiting = false;
		         busy = false;
				 tasks.removeElementAt(activeIndex);
				 savedNames.addElement(savedNames.elementAt(activeIndex));
				 savedNames.removeElementAt(activeIndex);
				    activeIndex = -1;
				   tasks.addElement(task);
				}
			}
		}
		if (connection.adsEnabled)
		{
			if ((lastAdTime + adInterval )< System.currentTimeMillis())
			{
				lastAdTime = System.currentTimeMillis();
				pendingAd = null;
         	      adCount = 0;
				queueTypes.addElement("3");
			}
		}
		
		// In tournament mode a worker starts only when a name is pending.
		if ( running == false && (enabled || tournamentMode) && queueTypes.size() > 0)
		{
			if ( tournamentMode && pendingName == null)
			{
				return;
			}
			running = true;
		    new Thread(this).start();
		}
	
	}
	final void paintActive( Graphics g)
	{
	  if ( waiting || activeIndex == -1)
	  {
	    return;
	  }

	 ((GameScreen) tasks.elementAt(activeIndex)).paint(g);
	}
	
	/**
	 * In tournament mode it builds the banner for pendingName and adds the name, once only, to the
	 * tournAdds record. Otherwise it walks queueTypes, turning ad markers into pendingAd and other
	 * ids into tasks, and ends by storing and reporting savedNames.
	 */
	public final void run()
	{

	   if ( tournamentMode)
           {
              if ( pendingName != null)
              {
		  activeTask  = new AdBanner(pendingName, this, 1);
		  // finishTournament sees the failed banner as activeTask and marks it expired, so tick
		  // drops it.
		  if (activeTask.failed) 
	          {
                 finishTournament();
	          }
	          else
		  {	
		         try
			{        
			  DataInputStream rs;
			  rs = RecordStore.read("tournAdds");
                          byte taskCount = rs.readByte();
                          Vector newNames = new Vector();

			  int j = 0;

			  while (j < taskCount)
			  {
			    newNames.addElement(rs.readUTF());
                          j++;

			  }
              
				if ( newNames.contains( pendingName) == false)
				{
		            newNames.addElement(pendingName);
                                  
				}
	                          ByteArrayOutputStream os = new ByteArrayOutputStream();
                                  DataOutputStream dos= new DataOutputStream(os);

                                  dos.writeByte(newNames.size());

                                  j = 0;

 	                          while ( j < newNames.size())
				  {
		               dos.writeUTF((String) newNames.elementAt(j));
                                  j++;

				  }

		                  RecordStore.write("tournAdds", os.toByteArray(), false);
	            
		         }catch(Throwable err) {}
		  }
                  pendingName = null;
	      }
	      running = false;
 	      return;
			
      	   }

		if ( enabled)
		{
                  int j = 0;
                  while ( j < queueTypes.size()) 
		  {
		     try
			    {  
				    if ( cancelled)
				    {
				        return;
				    }
                  String taskType = (String) queueTypes.elementAt(j);

			    // "3" asks for banner kind 3 and "2" for kind 2. When ads are off the marker stays
			    // queued, and a banner that succeeds becomes pendingAd, not a task.
			    if (taskType.equals("2") || taskType.equals("3"))
			    {       if ( connection.adsEnabled)
		             {  
                                 AdBanner task;

                                if (taskType.equals("3"))
			        {
				    task = new AdBanner("", this, 3);
				}
				else
				{
				    task = new AdBanner("", this, 2);
				}

	                         if (task.failed == false)
				  {
				    task.timeout = retryDelay;
				    pendingAd = task;
				    queueTypes.removeElementAt(j);
				    j--;
				  }
				else
				{
                                 queueTypes.removeElementAt(j);
                                 j--;
	            		 adCount++;
                               // With maxAds 3, the first two failures requeue a "2" at the end,
                               // so this same pass retries it. The third failure stamps
                               // lastAdTime, so the next round waits adInterval.
                               if (adCount < maxAds)
			        {
			          queueTypes.addElement("2");
			        }
	                        else
				{
	                           lastAdTime = System.currentTimeMillis();
                              }
                            }
			      }
	                 }
	            else
		    {
			    // The data index must be taken before the id is removed, since dataIndex counts
			    // the non-ad ids ahead of j. The j-- cancels the loop's j++ so the entry that
			    // moves into slot j is not skipped.
			    byte[] taskData = (byte[]) queueData.elementAt(dataIndex(j));
			 ByteArrayInputStream is = new ByteArrayInputStream(taskData);
          	 DataInputStream dis= new DataInputStream(is);
                 byte type = dis.readByte();
                 queueData.removeElementAt(dataIndex(j));
			     queueTypes.removeElementAt(j);
			     j--;
		
		         if (type == 1)
			    {
			    // The second byte of a banner record becomes the AdBanner argument; when it is 0
			    // the record is stored again.
			    byte c = dis.readByte();
				if (c == 0)
			    {

			      RecordStore.write(new StringBuffer().append( taskType).append("Data").toString(), taskData, false);
				}
				        AdBanner task = new AdBanner(taskType, this, c);
		              if (task.failed == false)
			        {
				    task.timeout = retryDelay;
				    // tick reads both lists under this lock, so they grow together.
				    synchronized (this)
				    {
   				    tasks.addElement(task);
				    savedNames.addElement(taskType);
				    }
				  }
			    }
	               else if (type == 0)
		    {
		      GameScreen task = new GameScreen(taskType, this, sessionId, userId);
		      // A task that fails to build is dropped from the queue without a retry.
		      if (task.failed == false)
			    {
				    task.timeout = pollTimeout;
				    synchronized (this)
				    {
				    tasks.addElement(task);
				    savedNames.addElement(taskType);
				    }
                    RecordStore.write(new StringBuffer().append( taskType).append("Data").toString(), taskData, false);
			    }
		    }
			    }

		         }catch(Throwable err) {}
			  j++;
			}
		
		  saveNames();
		}
		running = false;
	}

	
	/**
	 * Stops tasks from being picked. An active banner has its start moved back so its display and
	 * fade time count as spent; an active game screen has its panel set to state 0 and reset.
	 */
	final void pauseTasks()
	{
		
	    enabled = false;
		if (activeIndex != -1)
		{
		    GameCanvas task = (GameCanvas) tasks.elementAt(activeIndex);

		  if ( task.kind == 1)
		  {
		  activeTask  =  (AdBanner)task;
		  if (System.currentTimeMillis() < activeTask.startTime + activeTask.displayTime + activeTask.fadeTime)
		    {
			  activeTask.startTime = System.currentTimeMillis() - activeTask.displayTime - activeTask.fadeTime;
			  
	        }
		  }
	          else if (task.kind == 0)
		{
                    GameScreen task1 = (GameScreen) task;
		  task1.panel.setState(0);
		  task1.panel.reset();

		}
			
		}
		
	}
	final void resumeTasks()
	{
		enabled = true;
	}
	
	/**
	 * Outside tournament mode a name starts the mode and clears the shown texts. Inside it, a new
	 * name is taken only while the current banner is being dismissed; otherwise it is ignored.
	 */
	final void startTournament(String name)
	{
		if (name == null || name.length() == 0)
		{
			return;
		}
		if (tournamentMode == false)
		{
	 	   pendingName = Connection.normalize(name);

		   tournamentMode = true;
		   waiting = true;
	 	   currentName = null;
        	   currentTitle = null;
                 currentInfo = null;
        	   return;
		}
		if (activeTask != null && activeTask.skipFade)
		{
		  pendingName = Connection.normalize(name);
		}

 	 }


	/**
	 * tick's tournament branch waits for skipFade before it drops the banner.
	 */
	final void finishTournament()
	{
		if (activeTask != null)
		{
		activeTask.startTime = System.currentTimeMillis() - activeTask.displayTime - activeTask.fadeTime;
		activeTask.skipFade = true;
		
		}
	}
	/**
	 * Counts the non-ad ids before position j; for ["3","a","2","b"] and j = 3 it returns 1, the
	 * queueData slot of "b".
	 */
	private int dataIndex(int j)
	{
		int k = 0;
		for (int i = 0; i < j; i++)
		{
			String t = (String) queueTypes.elementAt(i);
			if (!t.equals("2") && !t.equals("3"))
			{
				k++;
			}
		}
		return k;
	}

	/**
	 * Sends savedNames as 0xE5, 0, an int count and the ids; errors are ignored.
	 */
	private void saveSentNames()
	{
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos= new DataOutputStream(os);

		 dos.writeByte(0xE5);
		 dos.writeByte(0);
		 dos.writeInt(savedNames.size());
		 
		  int j = 0;

		 while (j < savedNames.size())  
		 {
			 dos.writeUTF((String) savedNames.elementAt(j));
			 j++;
		 }

		  connection.send( os.toByteArray(), 1);
		}
		catch(Throwable err) {}
	}
}
