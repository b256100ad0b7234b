/*
 * Runs Runnables on a pool of four worker threads that share one queue. start must run first to
 * create the workers. appendTask queues a task and wakes one waiting worker. stop drops pending
 * tasks, then flags, interrupts and joins each worker.
 */
package adapter;

import core.ObjQueue;

/**
 * 任务线程
 */
public final class AdaTask {
	public static TaskThread[] threads = new TaskThread[4]; // 线程池
	public static ObjQueue taskQueue = new ObjQueue(); // 任务队列

	/**
	 * 任务线程类
	 */
	public static class TaskThread extends Thread {
		public boolean running = true;

		public void run() {
			while (running) {
				try {
					Runnable task;
					// The task is taken under the queue lock but run outside it, so other workers
					// can dequeue meanwhile.
					synchronized (taskQueue) {
						if (taskQueue.size() > 0)
							task = (Runnable) taskQueue.removeFirst();
						else {
							synchronized (taskQueue) {
								taskQueue.wait();
							}
							continue;
						}
					}
					task.run();
				} catch (InterruptedException e) {
				} catch (Exception e) {
					// A failing task is logged and the worker keeps looping.
					e.printStackTrace(System.out);
				}
			}
		}

		public TaskThread() {
			// Uses no group, no separate Runnable and a 256 KB stack.
			super(null, null, "Task", 256 * 1024);
		}
	}

	/**
	 * 添加一个异步任务
	 * @param runnable 任务函数
	 */
	public static void appendTask(Runnable runnable) {
		synchronized (taskQueue) {
			taskQueue.appendLast(runnable);
			taskQueue.notify();
		}
	}

	public static void start() {
		System.out.println("AdaTask start");
		for (int i = 0; i < threads.length; i++) {
			TaskThread thread = new TaskThread();
			thread.start();
			threads[i] = thread;
		}
	}

	public static void stop() {
		synchronized (taskQueue) {
			taskQueue.clear();
		}
		for (int i = 0; i < threads.length; i++) {
			TaskThread thread = threads[i];
			if (thread == null) continue; // start never ran
			thread.running = false;
			// The interrupt breaks a waiting worker out of wait() so the loop can see running is
			// false.
			thread.interrupt();
			try {
				thread.join();
			} catch (Exception e) {
			}
		}
	}
}
