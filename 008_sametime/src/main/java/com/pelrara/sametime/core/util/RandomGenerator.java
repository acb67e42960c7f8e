package com.pelrara.sametime.core.util;

import java.util.Random;

/**
  * The Java SecureRandom class is going implement a good ramdom seed value
  * based on the system that it runs on.<br>
  * But the run has to be permitted by the security manager.
  */
public class RandomGenerator implements Runnable{
	private final static int SECURE_SEED_BYTES =16;
	private final static int NON_SECURE_SEED_BYTES =8;
	private final static int INTERVAL_TIME =50;

	private static Random c_random = null;
	/**
	 * Volatile, so the spinning threads see the stop flag set by another thread.
	 */
	private static volatile boolean c_stopThreads = false;

	private RandomGenerator(){
	}

	/** Gets the Random generator, it may be SecureRandom if allowed or the non secure Random
	  */
	public static Random getRandomGenerator(){
		if(c_random == null)
			createRandomGenerator();

		return c_random;
	}

	private static void createRandomGenerator(){
		try{
			// Loaded by name; any failure to load or construct it falls back to java.util.Random
			// below.
			Class secureRandomClass = Class.forName("java.security.SecureRandom");
			byte[] seed = generateSeed(SECURE_SEED_BYTES);

			Class paramsClass[] = new Class[1];
			paramsClass[0] = seed.getClass();
			Object params[] = new Object[1];
			params[0] = seed;
			// Calls SecureRandom(byte[]) with the 16-byte seed.
			c_random = (Random)secureRandomClass.getConstructor(paramsClass).newInstance(params);
		}
		catch(Exception e){
			// The 8-byte seed is folded into a long for java.util.Random.
			long sl = longFromByteArray(generateSeed(NON_SECURE_SEED_BYTES));
			c_random = new Random(sl);
		}
	}

	/** Thread code
	  */
	public void run(){
		try{
			while(!c_stopThreads)
				Thread.sleep(10);
		}
		catch(Exception e){
		}
	}

	/** Starts parallel threads that run while the seed value is calculated
	  */
	private static void startSomeThreads(){
		int numOfThreads = 10;

		c_stopThreads = false;
		// One Runnable serves all ten threads; it holds no state of its own.
		Runnable r = new RandomGenerator();
		for(int i=0; i < numOfThreads; i++){
			Thread t = new Thread(r);
			t.start();
		}
	}

	/** Stops the threads started by startSomeThreads
	  */
	private static void cleanAllThreads(){
		c_stopThreads = true;
	}

	private static byte[] generateSeed(int numOfBytes){
		byte[] seed = new byte[numOfBytes];

		// The busy threads run while getByte counts yields.
		startSomeThreads();
		int pos = 0;
		for(int i=0; i < seed.length; i++){
			byte b = getByte();
			seed[pos++] = b;
		}
		// The threads see the flag within about 10 ms and end.
		cleanAllThreads();

		return seed;
	}

	/** Slow down algorithm - get a system value, slightly different each time
	  */
	static private byte getByte(){
		byte bRet = 0;
		// Two 50 ms rounds, each adding the low 4 bits of a yield count. A byte takes about 100
		// ms, so a 16-byte seed takes about 1.6 s.
		for(int k=0; k < 2; k++){
			int i = 0;
			long currTime = System.currentTimeMillis();
			long checkTime = currTime + INTERVAL_TIME;
			while(System.currentTimeMillis() < checkTime){
				i++;
				Thread.yield();
			}
			bRet <<= 4;
			bRet |= (byte)(0x0f & i);
		}
		return bRet;
	}

	static private long longFromByteArray(byte[] ba){
		long l = 0;
		for(int i=0; (i < ba.length) && (i < 8); i++){
			l = l+ba[i];
			l<<=8;
		}
		return l;
	}
}
