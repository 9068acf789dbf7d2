package encryptionTest;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a worker thread after start(), then finished() on the event thread.
 * get() waits for the worker and returns what construct() returned.
 */
public abstract class SwingWorker
{
	private Object value;
	private Thread thread;

	public abstract Object construct();

	/**
	 * Called on the event thread once construct() has returned.
	 */
	public void finished()
	{
	}

	public void start()
	{
		thread = new Thread()
		{
			public void run()
			{
				// value is written on the worker thread; get() reads it only after join(), which
				// makes the write visible.
				value = construct();
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						finished();
					}
				});
			}
		};
		thread.start();
	}

	public Object get()
	{
		try
		{
			if (thread != null)
				thread.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return value;
	}
}
