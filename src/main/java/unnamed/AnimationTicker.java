package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolls text items with one shared timer task that redraws the screen each tick.
 */
public final class AnimationTicker
{
	
	private ItemList  tasks    = null;
	private TimerTask  tickTask = null;
	private boolean running  = false;
	
	public  boolean            paused   = false;
	public  boolean            suspended = false;
	public  TextItem currentTask = null;
	public  int                maxTextWidth = 0;
	public  int                taskCount = 0;
	
	/**
	 * The first add creates the list and the task. running turns true once any added item is
	 * running and stays true. maxTextWidth tracks the widest text.
	 */
	public final void addTask (TextItem task)
	{
		if (tasks == null)
    {
      maxTextWidth = 0;
      tasks  = new ItemList();
      tickTask = new TimerTask()
      {
      	public final void run()
      	{
      		if(paused|| suspended)
      		{
      			return;
      		}
      		
      		TextItem currentTask = null;
      		
      		// stop() on the UI thread waits until this pass over the list has ended
      		synchronized(AnimationTicker.this)
      		{
      		for(int i=0; getTasks(AnimationTicker.this) != null && i<getTasks(AnimationTicker.this).size; i++)
      		{
      			currentTask = (TextItem) getTasks(AnimationTicker.this).get(i);
      			
      			if(currentTask.overflow)
      			{
      				currentTask.offset--;
	      			
      				// Wrap the text back to its start once it has scrolled out
      				if(currentTask.align==0)
      				{
      					// Items with align 0 wrap once they have moved the widest text width
      					// past start. Others wrap by their own width and restart at start - 1.
      					if(currentTask.offset + maxTextWidth<=currentTask.start)
      					{
      						currentTask.offset = currentTask.start;
      					}
      				}
      				else
      				{
      					if(currentTask.offset + currentTask.textWidth<=currentTask.start)
      					{
      						currentTask.offset = currentTask.start - 1;
      					}
      				}
      			}
     			}
      		}
      		
     			if(!paused)
     			{
     				AppContext.getInstance().screen.refresh();
     			}
      	}
      };
    }
		
		if(!running)
		{
			running = task.overflow;
		}
		
		getTasks(this).add(task);
		
		if(maxTextWidth<task.textWidth)
		{
			maxTextWidth = task.textWidth;
		}
	}
	
	/**
	 * First tick after 1 s, then every 35 ms. Scheduling an already-scheduled task makes Timer
	 * throw, so call this once per set of added items. Until an added item runs, the task is kept
	 * unscheduled for a later start.
	 */
	public final void start()
	{
		paused = false;
		
		if(running)
		{
			AppContext.getInstance().timer.schedule(tickTask, 1000, 35);
		}
	}
	
	public final synchronized void stop()
	{
		if (getTasks(this) != null)
    {
			getTasks(this).clear();
			tasks = null;
			
			if (tickTask != null)
			{
				tickTask.cancel();
			}
			
			tickTask = null;
    }
		
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	public final void suspend()
  {
		suspended = true;
  }
	
	public final void resume()
  {
		suspended = false;
  }
	
	/**
	 * Each item is clipped to its own box, and an item that fails to draw is skipped.
	 */
	public final void paintTasks (Graphics g)
	{
		if(paused)
		{
			return;
		}
		
		if(getTasks(this) != null)
		{
			taskCount = getTasks(this).size;
			
			for(int i=0; i<taskCount; i++)
			{
				try
				{
					currentTask = (TextItem) getTasks(this).get(i);
					g.setClip(currentTask.start, currentTask.y, currentTask.clipWidth, currentTask.clipHeight);
					
					BitmapFont.current = currentTask.font;
					BitmapFont.current.row = 0;
					TextUtils.drawText(
			      currentTask.text, currentTask.offset, currentTask.y, g
					);
					g.setClip(0, 0, AppContext.getInstance().screen.getWidth(), AppContext.getInstance().screen.getHeight());
				}
				catch(Exception err)
				{
					continue;
				}
			}
		}
	}

	/**
	 * Null before the first add and after stop.
	 */
	public static ItemList getTasks(AnimationTicker object)
	{
		return object.tasks;
	}
	
}
